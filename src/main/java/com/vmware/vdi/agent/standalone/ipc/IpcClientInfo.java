/*
 * Plain holder that pairs a client's tag and id with its socket channel and SSL engine; the
 * constructor fills every public field.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

public class IpcClientInfo {
   private static Logger log = Logger.getLogger(IpcClientInfo.class);
   
   public SocketChannel socketChannel;
   
   public SSLEngine engine;
   
   public String tag;
   
   public long clientId;
   
   /**
    * No argument is checked, so any of them may be null.
    */
   public IpcClientInfo(String tag, long clientId, SocketChannel socketChannel, SSLEngine engine) {
      this.socketChannel = socketChannel;
      this.engine = engine;
      this.tag = tag;
      this.clientId = clientId;
   }

   /**
    * Joins the fields with '|' for log messages.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("IpcClientInfo[");
      sb.append("socketChannel=");
      sb.append(socketChannel);
      sb.append("|engine=");
      sb.append(engine);
      sb.append("|tag=");
      sb.append(tag);
      sb.append("|clientId=");
      sb.append(clientId);
      sb.append("]");

      return sb.toString();
   }
}

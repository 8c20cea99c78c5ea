/*
 * Inbound IPC message that carries its own copy of the received bytes along with the type, length
 * and connection checked by IpcMsg.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class IpcInboundMsg extends IpcMsg {
   private static Logger log = Logger.getLogger(IpcInboundMsg.class);
   byte data[];

   public IpcInboundMsg(byte data[], int type, int len, IpcConnection conn) throws Exception {
      super(type, len, conn);
      fillMsgData(data);
   }

   private void fillMsgData(byte[] data) {
      // The copy keeps the queued message independent of later changes to the caller's array; a
      // null array throws NullPointerException, which IpcMsgFactory turns into a null message.
      this.data = Arrays.copyOf(data, data.length);
   }

   /**
    * The clientId and tag are read from the connection at call time, so the text reflects values
    * set after construction.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder();
      try {
         new String(data, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         return null;
      }
      sb.append("IpcInboundMsg[");
      sb.append(conn);
      sb.append("|type=");
      sb.append(type);
      sb.append("|len=");
      sb.append(len);
      sb.append("|clientId=");
      sb.append(conn.clientId);
      sb.append("|tag=");
      sb.append(conn.tag);
      sb.append("]");

      return sb.toString();
   }
}

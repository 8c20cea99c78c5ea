/*
 * Base class for per-service message handlers: the tag given at construction directs every
 * outgoing message and close request to this service's connections. Subclasses receive onConnect
 * and onInvokeMsg from the inbound dispatcher and onDisconnect from the connection manager.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public abstract class IpcMsgHandler {
   private static Logger log = Logger.getLogger(IpcMsgHandler.class);
   private IpcConnectionMgr connMgr = IpcConnectionMgr.getInstance();
   private String tag;

   public IpcMsgHandler(String tag) {
      this.tag = tag;
   }

   protected void invokeMsg(byte[] data, int len, long clientId) {
      IpcChannelUtils.invokeMsg(data, len, clientId, tag);
   }

   /**
    * The length is the UTF-8 byte count, not the character count: "é" is one character but gives
    * len 2. A null string throws NullPointerException.
    */
   protected void invokeMsg(String data, long clientId) {
      int len = 0;
      try {
         len = data.getBytes("UTF-8").length;
      } catch(UnsupportedEncodingException e) {
         log.error("Failed to get msg length for exception: "+e);
      }
      IpcChannelUtils.invokeMsg(data.getBytes(StandardCharsets.UTF_8), len, clientId, tag);
   }

   /**
    * Closes the connection stored under this handler's tag and the given client id, which calls
    * onDisconnect on the handler registered for that tag.
    */
   protected void closeConnection(long clientId) {
      connMgr.closeConnection(tag, clientId);
   }

   public abstract void onInvokeMsg(byte[] data, int len, long clientId);

   public abstract void onDisconnect(long clientId);

   public abstract void onConnect(long clientId);

   public abstract void onTimeout(long clientId);
}

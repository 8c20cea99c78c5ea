/*
 * Builds inbound and outbound IPC messages, turning any constructor exception into a logged error
 * and a null result that callers must check. An outbound message is addressed either by passing
 * its connection directly or by a service tag and client id looked up in IpcConnectionMgr.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

public class IpcMsgFactory {
   private static Logger log = Logger.getLogger(IpcMsgFactory.class);

   private static IpcConnectionMgr connMgr = IpcConnectionMgr.getInstance();

   public static IpcMsg createInboundIpcMsg(byte[] data, int type, int len, IpcConnection conn) {
      IpcMsg msg = null;

      try {
         msg = new IpcInboundMsg(data, type, len, conn);
      } catch (Exception e) {
         log.error("Failed to create inbound message for Exception: "+e);
         msg = null;
      }

      return msg;
   }

   public static IpcMsg createOutboundIpcMsg(byte[] data, int type, int len, String tag, long clientId) {
      IpcMsg msg = null;
      IpcConnection conn = null;

      // An empty tag or clientId -1 skips the lookup, and an unknown key also leaves conn null;
      // the null conn is still passed to the IpcOutboundMsg constructor.
      if (tag != null && tag.length() != 0 && clientId != -1L) {
         String key=tag+clientId;
         conn = connMgr.getConnection(key);
      }
      try {
         msg = new IpcOutboundMsg(data, type, len, conn);
      } catch (Exception e) {
         log.error("Failed to create outbound message for Exception: "+e);
         msg = null;
      }

      return msg;
   }

   public static IpcMsg createOutboundIpcMsg(byte[] data, int type, int len, IpcConnection conn) {
      IpcMsg msg = null;

      try {
         msg = new IpcOutboundMsg(data, type, len, conn);
      } catch (Exception e) {
         log.error("Failed to create outbound message for Exception: "+e);
         msg = null;
      }

      return msg;
   }
}

/*
 * Base for IPC messages, holding the message type, the payload length and the connection the
 * message belongs to.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

public class IpcMsg {
   private static Logger log = Logger.getLogger(IpcMsg.class);

   /* IPC message type */
   public int type;
   /* message data length */
   public int len;
   /* connection the message belongs to */
   public IpcConnection conn;

   public IpcMsg(int type, int len, IpcConnection conn) throws Exception {
      // Types outside 1 to 7, a negative length or a null connection throw
      // IllegalArgumentException, so every constructed IpcMsg has a connection.
      if (type < 1 ||
          type > 7 ||
          len < 0 ||
          conn == null) {
         throw new IllegalArgumentException("Illegal IPC message, type=" + type +
                                            ", len="+len+", conn="+conn);
      }
      this.conn = conn;
      this.type = type;
      this.len = len;
   }
}

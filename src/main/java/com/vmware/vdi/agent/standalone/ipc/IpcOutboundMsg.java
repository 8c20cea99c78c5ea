package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

public class IpcOutboundMsg extends IpcMsg {
   private static Logger log = Logger.getLogger(IpcOutboundMsg.class);

   /* the 8-byte header (type, length, little-endian) followed by the data */
   private ByteBuffer plain;

   public IpcOutboundMsg(byte data[], int type, int len, IpcConnection conn) throws Exception {
      super(type, len, conn);
      plain = ByteBuffer.allocate(8 + len).order(ByteOrder.LITTLE_ENDIAN);
      plain.putInt(type).putInt(len).put(data, 0, len);
      plain.flip();
   }

   /*
    * Wraps header and data with the connection's SSLEngine. Called by the
    * outbound dispatcher only, so the records leave in the order they are wrapped.
    */
   public ByteBuffer getData() {
      ByteBuffer net = ByteBuffer.allocate(conn.engine.getSession().getPacketBufferSize());
      try {
         while (plain.hasRemaining()) {
            SSLEngineResult result = conn.engine.wrap(plain, net);
            switch (result.getStatus()) {
            case OK:
               break;
            case BUFFER_OVERFLOW:
               ByteBuffer bigger = ByteBuffer.allocate(net.capacity() * 2);
               net.flip();
               net = bigger.put(net);
               break;
            default:
               log.error("Failed to wrap message for " + conn + ", status " + result.getStatus());
               return ByteBuffer.allocate(0);
            }
         }
      } catch (SSLException e) {
         log.error("Failed to wrap message for " + conn + " for SSLException: " + e);
         return ByteBuffer.allocate(0);
      }
      net.flip();
      return net;
   }

   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("IpcOutboundMsg[");
      sb.append(conn);
      sb.append("|type=");
      sb.append(type);
      sb.append("|len=");
      sb.append(len);
      sb.append("]");

      return sb.toString();
   }
}

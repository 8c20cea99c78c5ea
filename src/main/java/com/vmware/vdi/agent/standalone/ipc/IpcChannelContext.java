/*
 * Per-connection framing state: it counts how many header and body bytes have arrived so far and
 * keeps leftover encrypted bytes between reads.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

import java.nio.ByteBuffer;

public class IpcChannelContext {
   private static Logger log = Logger.getLogger(IpcChannelContext.class);
   
   /**
    * Header bytes received so far; at 8, type and len have been decoded.
    */
   public int headerLen = 0;
   
   public int dataLen = 0;
   
   public int type;
   
   public int len = 0;
   
   public byte[] header;
   
   public byte[] data;
   
   public IpcConnection conn;
   
   public ByteBuffer netLeft;
   
   public IpcChannelContext(IpcConnection conn) {
      this.conn = conn;
      // header holds the 4-byte type followed by the 4-byte length
      header = new byte[8];
   }
   
   /**
    * Starts the next message; header, data, type and len are overwritten once the next header is
    * complete.
    */
   public void reset() {
      headerLen = 0;
      dataLen = 0;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("IpcChannelContext[");
      sb.append("headerLen=");
      sb.append(headerLen);
      sb.append("|dataLen=");
      sb.append(dataLen);
      sb.append("]");

      return sb.toString();
   }
}

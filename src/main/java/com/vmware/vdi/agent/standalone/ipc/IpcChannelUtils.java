/*
 * Static helpers shared by the IPC classes: three ways to queue an outbound message, little-endian
 * integer decoding, random strings, and ByteBuffer resizing for SSLEngine calls. Each invokeMsg
 * logs and returns if the server is inactive or an argument is invalid. Otherwise it builds the
 * message through IpcMsgFactory and puts it on the outbound dispatcher's queue.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLEngine;

public class IpcChannelUtils {
   private static Logger log = Logger.getLogger(IpcChannelUtils.class);
   private static final SecureRandom secureRandom = new SecureRandom();
   
   /**
    * Addresses a client by tag and client id, with the message type fixed at 4. Data must be
    * non-null, len positive, tag non-empty and clientId non-negative.
    */
   public static void invokeMsg(byte[] data, int len, long clientId, String tag) {
      IpcMsg msg = null;
      if (IpcServer.getInstance().isActive() == false) {
         log.error("Failed to send out message for invalid ipc server.");
         return;
      }
      if (data == null || len <= 0 || tag == null || tag.length() == 0 || clientId < 0) {
         log.error("Failed to send out message for invalid parameter: data=" + data + ", len=" + len + ", tag=" + tag + ", clientId=" + clientId);
         return;
      }
      try {
         msg = (IpcOutboundMsg) IpcMsgFactory.createOutboundIpcMsg(data, 4, len, tag, clientId);
         if (msg != null) {
            LinkedBlockingQueue<IpcMsg> outboundQueue = IpcServer.getOutboundDispatcher().getQueue();
            // put waits while the queue has no free capacity; if interrupted, the message is
            // dropped after logging.
            outboundQueue.put(msg);
         }
      } catch (InterruptedException e) {
         log.error("Failed to enqueue outbound msg");
      }
   }
   
   /**
    * Same as the fixed-type overload, except that the caller picks the type, which must lie
    * between 1 and 7 inclusive.
    */
   public static void invokeMsg(byte[] data, int type, int len, long clientId, String tag) {
      IpcMsg msg = null;
      if (IpcServer.getInstance().isActive() == false) {
         log.error("Failed to send out message for invalid ipc server.");
         return;
      }
      if (data == null || len <= 0 || tag == null || tag.length() == 0 || clientId < 0 || type < 1 || type > 7) {
         log.error("Failed to send out message for invalid parameter: data=" + data + ", len=" + len + ", tag=" + tag + ", clientId=" + clientId + ", type=" + type);
         return;
      }
      try {
         msg = (IpcOutboundMsg) IpcMsgFactory.createOutboundIpcMsg(data, type, len, tag, clientId);
         if (msg != null) {
            LinkedBlockingQueue<IpcMsg> outboundQueue = IpcServer.getOutboundDispatcher().getQueue();
            outboundQueue.put(msg);
         }
      } catch (InterruptedException e) {
         log.error("Failed to enqueue outbound msg");
      }
   }
   
   /**
    * Addresses a live connection directly instead of a tag and client id; the message is refused
    * if the connection's socket channel is no longer connected.
    */
   public static void invokeMsg(byte[] data, int type, int len, IpcConnection conn) {
      IpcMsg msg = null;
      if (IpcServer.getInstance().isActive() == false) {
         log.error("Failed to send out message for invalid ipc server.");
         return;
      }
      if (data == null || len <= 0 || type < 1 || type > 7) {
         log.error("Failed to send out message for invalid parameter: data=" + data + ", len=" + len + ", type=" + type);
         return;
      }
      if (conn.isConnected() == false) {
         log.error("Failed to send out message for SocketChannel " + conn.socketChannel + " already closed");
         return;
      }
      try {
         msg = (IpcOutboundMsg) IpcMsgFactory.createOutboundIpcMsg(data, type, len, conn);
         if (msg != null) {
            LinkedBlockingQueue<IpcMsg> outboundQueue = IpcServer.getOutboundDispatcher().getQueue();
            outboundQueue.put(msg);
         }
      } catch (InterruptedException e) {
         log.error("Failed to enqueue outbound msg");
      }
   }

   /**
    * Builds len characters drawn uniformly from the 26 capital letters and 10 digits; a len of 0
    * or less gives an empty string.
    */
   public static String getRandomString(int len) {
      final String az = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < len; i++) {
         sb.append(az.charAt(secureRandom.nextInt(az.length())));
      }
      return sb.toString();
   }

   /**
    * Reads 4 bytes at offset as a little-endian int, lowest byte first, and masking with 0xff
    * stops sign extension. Example: bytes 0C 00 00 00 give 12, and FF FF FF FF gives -1.
    */
   public static int getIntFromArray(byte[] buf, int offset) {
      return (buf[offset] & 0xff) << 0 | (buf[offset + 1] & 0xff) << 8 | (buf[offset + 2] & 0xff) << 16 | (buf[offset + 3] & 0xff) << 24;
   }

   /**
    * The 8-byte counterpart. Each byte is cast to long before shifting, because an int shift by 32
    * or more would wrap the shift distance.
    */
   public static long getLongFromArray(byte[] buf, int offset) {
      return (((long) buf[offset] & 0xff) << 0 |
            ((long) buf[offset + 1] & 0xff) << 8 |
            ((long) buf[offset + 2] & 0xff) << 16 |
            ((long) buf[offset + 3] & 0xff) << 24 |
            ((long) buf[offset + 4] & 0xff) << 32 |
            ((long) buf[offset + 5] & 0xff) << 40 |
            ((long) buf[offset + 6] & 0xff) << 48 |
            ((long) buf[offset + 7] & 0xff) << 56);
   }

   /**
    * Returns a new, empty buffer sized from the engine's session; the old contents are not copied.
    */
   public static ByteBuffer enlargePacketBuffer(SSLEngine engine, ByteBuffer buffer) {
      return enlargeBuffer(buffer, engine.getSession().getPacketBufferSize());
   }

   public static ByteBuffer enlargeApplicationBuffer(SSLEngine engine, ByteBuffer buffer) {
      return enlargeBuffer(buffer, engine.getSession().getApplicationBufferSize());
   }
   
   /*
    * Compares sessionProposedCapacity with buffer's capacity. If buffer's
    * capacity is smaller, returns a buffer with the proposed capacity. If it's
    * equal or larger, returns a buffer with capacity twice the size of the
    * initial one.
    * 
    * @param buffer - the buffer to be enlarged.
    * 
    * @param sessionProposedCapacity - the minimum size of the new buffer,
    * proposed by {@link SSLSession}.
    * 
    * @return A new buffer with a larger capacity.
    */
   public static ByteBuffer enlargeBuffer(ByteBuffer buffer,
         int sessionProposedCapacity) {
      if (sessionProposedCapacity > buffer.capacity()) {
         buffer = ByteBuffer.allocate(sessionProposedCapacity);
      } else {
         buffer = ByteBuffer.allocate(buffer.capacity() * 2);
      }
      return buffer;
   }

   /**
    * If the session's packet size exceeds dst's capacity, returns a new buffer of that size
    * holding src's bytes, with src flipped first; otherwise returns src untouched. The new buffer
    * is left in write mode.
    */
   public static ByteBuffer handleBufferUnderflow(SSLEngine engine,
         ByteBuffer src, ByteBuffer dst) {

      int netSize = engine.getSession().getPacketBufferSize();

      // Resize buffer if needed.
      if (netSize > dst.capacity()) {
         ByteBuffer b = ByteBuffer.allocate(netSize);
         // Remember to flip buffer before reading data from it.
         src.flip();
         b.put(src);
         return b;
      }
      return src;
   }
   
   /**
    * The new capacity is the session's application buffer size plus the bytes already written, and
    * those bytes are copied so no decoded data is lost. Example: position 100 with an application
    * size of 16709 gives 16809. The result is left in write mode.
    */
   public static ByteBuffer enlargeApplicationBuffer2(SSLEngine engine,
         ByteBuffer appData) {
      int appSize = engine.getSession().getApplicationBufferSize();
      ByteBuffer newBuffer = ByteBuffer.allocate(appSize + appData.position());
      appData.flip();
      newBuffer.put(appData);
      return newBuffer;
   }
   
   /**
    * Like handleBufferUnderflow, but the packet size is checked against appData's capacity;
    * netData is flipped and copied only when a new buffer is made.
    */
   public static ByteBuffer handleBufferUnderflow2(SSLEngine engine, ByteBuffer netData,
         ByteBuffer appData) {
      ByteBuffer newBuffer = netData;

      int netSize = engine.getSession().getPacketBufferSize();
      if (netSize > appData.capacity()) {
         newBuffer = ByteBuffer.allocate(netSize);
         netData.flip();
         newBuffer.put(netData);
      }
      return newBuffer;
   }
}

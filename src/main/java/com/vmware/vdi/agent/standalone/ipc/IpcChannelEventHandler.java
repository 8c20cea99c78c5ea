/*
 * Runs the server side of TLS-protected sockets, handling whichever accept or read events each
 * selector pass reports. Accepting creates a server-mode SSLEngine, registers the channel for
 * reads with a fresh IpcChannelContext, runs the handshake and sends the server signature, and
 * closes the connection on any failure. Reading decrypts bytes with the connection's engine and
 * splits the plain text into frames of an 8-byte header and a body. Each complete message is
 * queued on the heartbeat or inbound dispatcher, and partial headers, bodies and TLS records carry
 * over in the context.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

public class IpcChannelEventHandler
{
   private static Logger log = Logger.getLogger(IpcChannelEventHandler.class);
   private IpcConnectionMgr connMgr = IpcConnectionMgr.getInstance();

   /**
    * Decrypted bytes. This buffer is shared by every connection this handler reads, so it is
    * cleared after each use, and anything that must outlive a read is kept in the connection's
    * context.
    */
   private ByteBuffer appData;

   /**
    * Encrypted bytes read from the socket. It is also shared, which is why an incomplete TLS
    * record is copied into the context's netLeft rather than left here.
    */
   private ByteBuffer netData;

   public IpcChannelEventHandler()
   {
      initSessionBuffer();
   }

   private IpcSslUtils sslUtil = IpcSslUtils.getInstance();
   
   private void initSessionBuffer() 
   {
      appData = ByteBuffer.allocate(65536);
      netData = ByteBuffer.allocate(65536);
   }

   /**
    * Blocks in one select call, then handles every ready key. Each handled key is removed from the
    * selected set, because the selector would otherwise report it again on the next pass; keys
    * that are no longer valid are skipped.
    */
   public void processEvents() throws Exception
   {
      IpcServer.getSelector().select();
      Iterator<SelectionKey> selectedKeys = IpcServer.getSelector().selectedKeys().iterator();
      while (selectedKeys.hasNext())
      {
         SelectionKey key = selectedKeys.next();
         if (!key.isValid())
         {
            continue;
         }
         if (key.isAcceptable())
            processAcceptEvent(key);
         else if (key.isReadable())
            processReadEvent(key);
         else if (key.isWritable()) {
            log.error("Should not run into here");
         }
         selectedKeys.remove();
      }
   }
   
   private void processAcceptEvent(SelectionKey key) throws Exception {
      boolean sslRet = false;
      SSLContext context = sslUtil.getSslContext();
      SocketChannel socketChannel = ((ServerSocketChannel) key.channel()).accept();
      socketChannel.configureBlocking(false);
      SSLEngine engine = context.createSSLEngine();
      engine.setUseClientMode(false);
      IpcConnection conn = new IpcConnection(socketChannel, engine);
      if (log.isDebugEnabled()) {
         log.debug("Accept connection on socketChannel " + socketChannel + ", engine " + engine);
      }
      socketChannel.register(IpcServer.getSelector(), SelectionKey.OP_READ, new IpcChannelContext(conn));
      try {
         // beginHandshake only puts the engine into handshake state; the records themselves are
         // exchanged in doHandshake.
         engine.beginHandshake();
      } catch (SSLException e) {
         log.error("Socket channel " + socketChannel + " get SSLException when begin handshake: " + e);
         connMgr.closeConnection(conn);
         return;
      }
      try {
         sslRet = sslUtil.doHandshake(conn);
         if (!sslRet) {
            log.error("Failed to do handshake with " + conn);
            connMgr.closeConnection(conn);
            return;
         }
         sslUtil.sendServerSignature(conn);
      } catch (Exception e) {
         log.error("Failed to do SSL handshake on socketChannel " + socketChannel + ", engine " + engine + " for Exception " + e);
         connMgr.closeConnection(conn);
         return;
      }
      if (log.isDebugEnabled()) {
         log.debug("Finish processing accpet event on socketChannel " + socketChannel + ", engine " + engine);
      }
   }
   
   private void processReadEvent(SelectionKey key) throws IOException {
      SSLEngineResult result = null;
      IpcChannelContext ctx = (IpcChannelContext) key.attachment();
      IpcConnection conn = ctx.conn;
      SocketChannel socketChannel = conn.socketChannel;
      SSLEngine engine = conn.engine;
      // Leftover bytes of an incomplete record from the previous read go in first, so the new
      // bytes follow them and unwrap sees the whole record.
      netData.clear();
      if (ctx.netLeft != null) {
         netData.put(ctx.netLeft);
         ctx.netLeft = null;
      }
      int bytesRead;
      try {
         bytesRead = socketChannel.read(netData);
      } catch (IOException e) {
         log.warn("Failed to read from " + conn + ", closing it: " + e);
         connMgr.closeConnection(conn);
         key.cancel();
         return;
      }
      if (bytesRead > 0) {
         netData.flip();
         // Each unwrap decodes at most one TLS record, so this loop runs until every read byte is
         // decoded or an underflow leaves a partial record.
         while (netData.hasRemaining()) {
            try {
               result = engine.unwrap(netData, appData);
            } catch (SSLException e) {
               log.warn("Failed to unwrap data from " + conn + ", closing it: " + e);
               connMgr.closeConnection(conn);
               key.cancel();
               return;
            }
            switch (result.getStatus()) {
            case OK:
               appData.flip();
               if (log.isTraceEnabled()) {
                  log.trace(appData.remaining() + " bytes from address " + socketChannel.getRemoteAddress() + ", engine " + engine + ", ctx " + ctx);
               }
               // An unwrap can yield no plain text, for example for a record that carries no
               // application data; then there is nothing to frame.
               if (appData.remaining() == 0) {
                  appData.clear();
                  break;
               }
               while (appData.remaining() > 0) {
                  IpcInboundMsg msg = null;
                  // Header stage. Example: a 20-byte chunk holding a full header with len 12
                  // copies 8 header bytes and leaves 12, so data gets length min(12, 12) = 12 and
                  // the body fits at once. A chunk with only 5 header bytes stores them, headerLen
                  // becomes 5, and the loop ends because appData is empty.
                  if (ctx.headerLen < 8) {
                     int remaining = appData.remaining();
                     if (appData.remaining() < (8 - ctx.headerLen)) {
                        if (log.isTraceEnabled()) {
                           log.trace("Header is not complete, need more data(require " + (8 - ctx.headerLen) + " bytes, only get " + remaining + " bytes)");
                        }
                        appData.get(ctx.header, ctx.headerLen, remaining);
                        ctx.headerLen += remaining;
                        continue;
                     }
                     appData.get(ctx.header, ctx.headerLen, 8 - ctx.headerLen);
                     ctx.headerLen = 8;
                     // Type and length are little-endian ints at offsets 0 and 4 of the header.
                     ctx.type = IpcChannelUtils.getIntFromArray(ctx.header, 0);
                     ctx.len = IpcChannelUtils.getIntFromArray(ctx.header, 4);
                     if (ctx.len < 0) {
                        log.error("Invalid message length " + ctx.len + " from " + conn);
                        appData.clear();
                        connMgr.closeConnection(conn);
                        return;
                     }
                     // The body array starts no larger than the bytes at hand and grows through
                     // growData, so a large declared length is not allocated in full before its
                     // bytes arrive.
                     ctx.data = new byte[Math.min(ctx.len, appData.remaining())];
                  }
                  if (ctx.dataLen < ctx.len) {
                     // Example: with len 30 and 10 body bytes available, 10 are stored and dataLen
                     // becomes 10. When the next read brings 20 more, growData(data, 30, 30)
                     // enlarges the array from 10 to 30 and the last 20 bytes are copied.
                     if (appData.remaining() < (ctx.len - ctx.dataLen)) {
                        int remaining = appData.remaining();
                        if (log.isTraceEnabled()) {
                           log.trace("Data is not complete, need more data(require " + (ctx.len - ctx.dataLen) + " bytes, only get " + remaining + " bytes");
                        }
                        ctx.data = growData(ctx.data, ctx.dataLen + remaining, ctx.len);
                        appData.get(ctx.data, ctx.dataLen, remaining);
                        ctx.dataLen += remaining;
                        continue;
                     }
                     ctx.data = growData(ctx.data, ctx.len, ctx.len);
                     appData.get(ctx.data, ctx.dataLen, ctx.len - ctx.dataLen);
                     ctx.dataLen = ctx.len;
                  }
                  // A len of 0 skips the body stage and dispatches at once with an empty array.
                  if (ctx.headerLen == 8 && ctx.dataLen == ctx.len) {
                     msg = (IpcInboundMsg) IpcMsgFactory.createInboundIpcMsg(ctx.data, ctx.type, ctx.len, ctx.conn);
                     if (msg != null) {
                        try {
                           // heartbeat messages go to their own dispatcher
                           if (ctx.type == 6) {
                              IpcServer.getHeartbeatDispatcher().getQueue().put(msg);
                           } else {
                              IpcServer.getInboundDispatcher().getQueue().put(msg);
                           }
                        } catch (InterruptedException e) {
                           log.error("Failed to enque msg for exception: " + e);
                        }
                     }
                     ctx.reset();
                  }
               }
               appData.clear();
               break;
            case BUFFER_OVERFLOW:
               // On overflow the engine consumes nothing, so the larger buffer, which keeps the
               // bytes already decoded, is used to retry unwrap on the same netData.
               appData = IpcChannelUtils.enlargeApplicationBuffer2(engine, appData);
               break;
            case BUFFER_UNDERFLOW:
               // keep this connection's incomplete TLS record until the rest is read
               ctx.netLeft = ByteBuffer.allocate(netData.remaining()).put(netData).flip();
               return;
            case CLOSED:
               connMgr.closeConnection(conn);
               return;
            default:
               throw new IllegalStateException("Invalid SSL status: " + result.getStatus());
            }
         }
      } else if (bytesRead < 0) {
         if (log.isDebugEnabled()) {
            log.error("Received end of stream of " + conn);
         }
         connMgr.closeConnection(conn);
      } else if (bytesRead == 0) {
         if (log.isDebugEnabled()) {
            log.debug("Received 0 bytes of " + conn);
         }
         connMgr.closeConnection(conn);
      }
      
   }

   /**
    * Returns buf itself when it already holds required bytes. Otherwise it doubles the length,
    * capped at max but never below required, and copies the old contents. Example: length 10,
    * required 15 and max 100 give max(15, min(20, 100)) = 20. The long cast keeps the doubling
    * from overflowing int.
    */
   private static byte[] growData(byte[] buf, int required, int max) {
      if (buf.length >= required) {
         return buf;
      }
      int newLen = Math.max(required, (int) Math.min((long) buf.length * 2, (long) max));
      return Arrays.copyOf(buf, newLen);
   }
}

/*
 * Runs the thread that takes outbound messages from its queue and writes each message's bytes to
 * its connection's socket channel. Messages for connections that are no longer connected are
 * dropped, and a write error abandons only the current message.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

public class IpcOutboundDispatcher extends IpcDispatcher implements Runnable {
   private static Logger log = Logger.getLogger(IpcOutboundDispatcher.class);
   
   public IpcOutboundDispatcher(int queueLen) {
      super(queueLen);
   }
 
   private void sendMsg(IpcOutboundMsg msg) {
      IpcConnection conn = msg.conn;

      if (!conn.isConnected()) {
         log.error("Connection " + conn + " already closed, discard msg");
         return;
      }
      ByteBuffer buf = msg.getData();
      // SocketChannel.write can write fewer bytes than remain, so the loop repeats until the
      // buffer's position reaches its limit.
      while (buf.hasRemaining()) {
         try {
            conn.socketChannel.write(buf);
         } catch (ClosedChannelException e) {
            log.error("Failed to send out IPC message for ClosedChannelException: "+e);
            return;
         } catch (IOException e) {
            log.error("Failed to send out IPC message for IOException: "+e);
            return;
         } catch (Exception e) {
            log.error("Failed to send out IPC message for Exception: "+e);
            return;
         }
      }
   }
 
   //constantly taking outbound messages from the queue and sending them
   public void run(){
      IpcOutboundMsg msg;

      active = true;

      log.info("Outbound dispatcher thread start");
      
      while (active) {
         try {
            // Blocks until a message is queued; the cast requires every message queued here to be
            // an IpcOutboundMsg.
            msg = (IpcOutboundMsg)queue.take();
            if (log.isTraceEnabled())
               log.trace("Outbound dispatcher(queue "+queue.size()+"/300) get message: "+msg);
            if(msg != null)
               sendMsg(msg);
         } catch(InterruptedException e){
            log.error("Outbound dispatch thread get interrupted: "+e);
            active = false;
         }
      }
      log.info("Outbound dispatcher thread exit");
   }

}

/*
 * Runs a thread that takes heartbeat messages off its queue and stamps each message's connection
 * with the current time from Utils.getJVMUptime. Messages whose connection is no longer connected
 * are discarded without updating anything. The loop ends only when the thread is interrupted,
 * which clears active.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

public class IpcHeartbeatDispatcher extends IpcDispatcher implements Runnable {
   private static Logger log = Logger.getLogger(IpcHeartbeatDispatcher.class);

   private IpcConnectionMgr connMgr = IpcConnectionMgr.getInstance();
   private IpcMsgHandlerFactory handlerFactory = IpcMsgHandlerFactory.getInstance();

   public IpcHeartbeatDispatcher(int queueLen) {
      super(queueLen);
   }

   /**
    * Overwrites the connection's last heartbeat time with the value from Utils.getJVMUptime; the
    * previous value is only read for the trace line.
    */
   private void handleIpcHeartbeat(IpcInboundMsg msg) {
      long time = Utils.getJVMUptime();
      if (log.isTraceEnabled())
         log.trace("Update time stamp of service "+msg.conn.tag+", client "+msg.conn.clientId+"("
                         +msg.conn.getLastHeartbeatTime()+" -> "+time+")");
      msg.conn.updateHeartbeatTime(time);
   }

   public void run() {
      IpcInboundMsg msg;

      active = true;

      log.info("Heartbeat dispatcher thread start");
      while (active) {
         try {
            // take blocks until a message arrives; the cast requires every message queued here to
            // be an IpcInboundMsg, or it throws ClassCastException.
            msg = (IpcInboundMsg) queue.take();
            if (log.isTraceEnabled())
               log.trace("Heartbeat dispatcher(queue "+queue.size()+"/300) get heartbeat msg: " + msg);

            if (msg != null) {
               IpcConnection conn = msg.conn;
               if (conn != null) {
                  if(!conn.isConnected()) {
                     if (log.isDebugEnabled())
                        log.debug(conn + " already closed, discard message");
                     continue;
                  }
                  handleIpcHeartbeat(msg);
               }
            }
         } catch (InterruptedException e){
            log.error("Heartbeat dispatcher thread get interrupted: "+e);
            // Clearing active makes the while test fail, so the thread exits instead of waiting on
            // the queue again.
            active = false;
         }
      }
      log.info("Heartbeat dispatcher thread exit");
   }
}

/*
 * Holds one accepted TLS connection: its socket channel and SSL engine, a tag and client id set
 * later through setTagAndClientId, and a heartbeat watchdog. startHeartbeatTimer runs a check
 * every 4 seconds on a Timer thread. If updateHeartbeatTime has not moved lastHeartbeatTime within
 * the timeout, the handler's onTimeout runs and the connection manager is asked to close the
 * connection.
 */
package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLEngine;

public class IpcConnection {
   private static Logger log = Logger.getLogger(IpcConnection.class);

   public long clientId;

   private IpcConnectionMgr connMgr;

   public String tag;

   public SocketChannel socketChannel;

   public SSLEngine engine;

   /**
    * Volatile because updateHeartbeatTime and the timer thread's check run on different threads.
    */
   private volatile long lastHeartbeatTime;

   /**
    * Heartbeat timeout in seconds; it stays 0 unless setHeartbeatTimeout is called before the
    * timer starts.
    */
   private int timeout = 0;

   private Timer timer = null;
   
   private IpcMsgHandler handler;

   public IpcConnection(SocketChannel socketChannel, SSLEngine engine) {
      this.tag = null;
      // -1 marks a connection that has no client id yet.
      this.clientId = -1L;
      if (socketChannel == null || engine == null) {
         throw new IllegalArgumentException("Invalid SocketChannel " + socketChannel + ", or SSLEngine " + engine);
      }
      this.socketChannel = socketChannel;
      this.engine = engine;
      this.connMgr = IpcConnectionMgr.getInstance();
   }

   public void setTagAndClientId(String tag, long clientId) {
      this.tag = tag;
      this.clientId = clientId;
   }

   public void setMsgHandler(IpcMsgHandler handler) {
      this.handler = handler;
   }

   public void setHeartbeatTimeout(int timeout) {
      this.timeout = timeout;
   }

   /**
    * Relies on SocketChannel.isConnected, which is false once the channel has been closed.
    */
   public boolean isConnected() {
      return (socketChannel.isConnected());
   }

   public void disconnect() {
      stopHeartbeatTimer();
      if (isConnected() == false) {
         if (log.isDebugEnabled()) {
            log.debug(this + " is already closed");
         }
         return;
      }
      try {
         socketChannel.close();
      } catch (IOException e) {
         log.error("Failed to close connection " + this.toString() + " for IOException: " + e.getMessage());
      }
      if (log.isDebugEnabled()) {
         log.debug(this + " is closed");
      }
   }
   
   /**
    * The timer is stopped first so the check does not fire again. The callback and close run only
    * if a handler is set and the channel is still open.
    */
   private void heartbeatTimeout() {
      log.error("Heartbeat timeout on connection " + this);
      stopHeartbeatTimer();
      if (handler != null) {
         if (isConnected()) {
            handler.onTimeout(clientId);
            connMgr.closeConnection(tag, clientId);
         } else {
            if (log.isDebugEnabled()) {
               log.debug(this + " is closed, skip trigger timeout callback");
            }
         }
      }
   }
   
   private void checkHeartbeat() {
      long curr = Utils.getJVMUptime();
      if (log.isTraceEnabled()) {
         log.trace("Check heartbeat at " + curr + " on connection " + this);
      }
      // Example: timeout 30 gives a limit of 30000; a last heartbeat at 1000 and a current uptime
      // of 31500 differ by 30500, so the timeout fires. With timeout 0, any positive elapsed time
      // fires it.
      if (curr - lastHeartbeatTime > this.timeout * 1000) {
         heartbeatTimeout();
      }
   }

   /**
    * The first check runs at once (delay 0). lastHeartbeatTime is reset to now, so the connection
    * gets a full timeout from this point.
    */
   public void startHeartbeatTimer() {
      timer = new Timer();
      lastHeartbeatTime = Utils.getJVMUptime();
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            checkHeartbeat();
         }
      }, 0L, 4000L);
      if (log.isDebugEnabled()) {
         log.debug("Heartbeat timer for connectdion " + this + " started, timeout is " + timeout + "s, check timestamp every 4s");
      }
   }
   
   /**
    * Synchronized because it runs both on the timer thread, through heartbeatTimeout, and from
    * disconnect. Nulling timer makes later calls return early.
    */
   public synchronized void stopHeartbeatTimer() {
      if (timer == null) {
         if (log.isDebugEnabled()) {
            log.debug("Heartbeat timer for connection " + this + " not started");
         }
         return;
      }
      timer.cancel();
      timer = null;
      if (log.isDebugEnabled()) {
         log.debug("Heartbeat timer for connection " + this + " stopped");
      }
   }
   
   public long getLastHeartbeatTime() {
      return lastHeartbeatTime;
   }

   public void updateHeartbeatTime(long time) {
      lastHeartbeatTime = time;
   }
   
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Connection[");
      sb.append("remoteAddr=");
      try {
         sb.append(socketChannel.getRemoteAddress());
      } catch (ClosedChannelException e) {
         sb.append("Closed");
      } catch (IOException e) {
         sb.append("Exception: " + e);
      }
      sb.append("|connected=");
      sb.append(isConnected());
      sb.append("|clientId=");
      sb.append(clientId);
      sb.append("|tag=");
      sb.append(tag);
      sb.append("|timeout=");
      sb.append(timeout);
      sb.append("|lastHeartbeatTime=");
      sb.append(lastHeartbeatTime);
      sb.append("]");

      return sb.toString();
   }
}

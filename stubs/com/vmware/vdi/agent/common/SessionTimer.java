// Stand-in for the maker's agent common library: a session timer on a shared Timer that calls its owner back when it expires.
package com.vmware.vdi.agent.common;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.logger.NDC;

import java.util.Timer;
import java.util.TimerTask;

public class SessionTimer extends TimerTask {
   private static Logger log = Logger.getLogger(SessionTimer.class);

   public enum Mode {
      ACTIVE_SESSION,    // the session's time to live ran out
      LOGOFF_SESSION,    // a disconnected session is logged off
      PENDING_SESSION,   // the client did not connect a pending session
      EMPTY_SESSION,     // an application session stayed empty
      PRELAUNCH_SESSION  // a pre-launched session was not used
   }

   public interface SessionTimerOwner {
      void activeSessionEnded() throws Exception;
      void disconnectedSessionEnded() throws Exception;
      void pendingSessionExpired() throws Exception;
      void emptySessionTimerExpired() throws Exception;
      void preLaunchSessionTimerExpired() throws Exception;
   }

   private final SessionTimerOwner owner;
   private final String name;
   private final Mode mode;
   private final String id;

   /* timeoutMin: minutes. */
   public SessionTimer(SessionTimerOwner owner, String name, Mode mode, String id, Timer sharedTimer,
         int timeoutMin) {
      this(owner, name, mode, id, sharedTimer, timeoutMin, false);
   }

   /* customConfigTimeout: the timeout is in milliseconds; otherwise in minutes. */
   public SessionTimer(SessionTimerOwner owner, String name, Mode mode, String id, Timer sharedTimer,
         long timeout, boolean customConfigTimeout) {
      this.owner = owner;
      this.name = name;
      this.mode = mode;
      this.id = id;
      long timeoutMs = customConfigTimeout ? timeout : timeout * 60 * 1000;
      sharedTimer.schedule(this, Math.max(0, timeoutMs));
      log.debug("Session timer " + mode + " for " + id + " on " + name + " started, expires in " + timeoutMs + " ms");
   }

   public void cancelTimer() {
      cancel();
      log.debug("Session timer " + mode + " for " + id + " on " + name + " cancelled");
   }

   @Override
   public void run() {
      log.debug("Session timer " + mode + " for " + id + " on " + name + " expired");
      // The owner's handlers pop this context when they finish.
      NDC.push(name + " " + id);
      try {
         switch (mode) {
            case ACTIVE_SESSION:
               owner.activeSessionEnded();
               break;
            case LOGOFF_SESSION:
               owner.disconnectedSessionEnded();
               break;
            case PENDING_SESSION:
               owner.pendingSessionExpired();
               break;
            case EMPTY_SESSION:
               owner.emptySessionTimerExpired();
               break;
            case PRELAUNCH_SESSION:
               owner.preLaunchSessionTimerExpired();
               break;
         }
      } catch (Exception e) {
         log.error("Session timer " + mode + " for " + id + " failed", e);
      } finally {
         NDC.remove();
      }
   }
}

package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class DesktopTimer extends TimerTask {
   private static Logger log = Logger.getLogger(DesktopTimer.class);

   public enum Mode {
      PREPARE_DESKTOP,   // the desktop was not prepared in time
      DESTROY_DESKTOP,   // the desktop was not destroyed in time
      LOCK_DESKTOP       // the desktop was not locked in time
   }

   public interface DesktopTimerOwner {
      void onPrepareDesktopTimeout() throws Exception;
      void onDestroyDesktopTimeout() throws Exception;
      void onLockDesktopTimeout() throws Exception;
   }

   private final DesktopTimerOwner owner;
   private final Mode mode;
   private final long desktopId;

   public DesktopTimer(DesktopTimerOwner owner, Mode mode, long desktopId, Timer sharedTimer, int timeoutSec) {
      this.owner = owner;
      this.mode = mode;
      this.desktopId = desktopId;
      sharedTimer.schedule(this, timeoutSec * 1000L);
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "Desktop timer " + mode + " started, expires in " + timeoutSec + " s"));
      }
   }

   public void cancelTimer() {
      cancel();
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "Desktop timer " + mode + " cancelled"));
      }
   }

   @Override
   public void run() {
      try {
         switch (mode) {
            case PREPARE_DESKTOP:
               owner.onPrepareDesktopTimeout();
               break;
            case DESTROY_DESKTOP:
               owner.onDestroyDesktopTimeout();
               break;
            case LOCK_DESKTOP:
               owner.onLockDesktopTimeout();
               break;
         }
      } catch (Exception e) {
         log.error(Utils.logFormat(desktopId, "Failed to handle desktop timer " + mode + ": " + Utils.printExceptionStack(e)));
      }
   }
}

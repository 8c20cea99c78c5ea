package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * One-shot timer task that notifies its owner once the given number of
 * seconds has elapsed, unless it was cancelled before.
 */
public class LaunchTimer extends TimerTask {

   public interface LaunchTimerOwner {

      /**
       * Called when the timer expires.
       *
       * @pre No assumptions can be made about the thread on which this is
       * called.
       */
      public void onLaunchTimerTimeout();
   }

   private static Logger log = Logger.getLogger(LaunchTimer.class);
   private static AtomicInteger nextID = new AtomicInteger();
   /**
    * The shared counter gives each timer a distinct id for log lines.
    */
   private final int id = nextID.incrementAndGet();
   private final String name;
   private final LaunchTimerOwner owner;

   /**
    * Construct and start a timer that expires after the given amount of
    * seconds and then notifies the given owner.
    *
    * @param timeName the name of this timer, used for logging
    * @param owner the owner notified through onLaunchTimerTimeout
    * @param sharedTimer the Timer to schedule this TimerTask on
    * @param timeSeconds the amount of seconds to wait before timeout
    */
   public LaunchTimer(String timeName, LaunchTimerOwner owner,
      Timer sharedTimer, long timeSeconds) {
      this.name = timeName;
      this.owner = owner;
      // These three timers log their start at trace level, and all others at debug.
      if (timeName.equals("LoadBalanceTimer") || timeName.equals("UpdateManagerTimer") ||
          timeName.equals("AsyncSessionReporterTimer")) {
         log.trace("Starting " + name + " timer " + id);
      } else {
         if (log.isDebugEnabled()) {
            log.debug("Starting " + name + " timer " + id);
         }
      }
      // The delay is converted from seconds to milliseconds and fires once. A TimerTask can be
      // scheduled only once, so each instance starts here.
      sharedTimer.schedule(this, timeSeconds * 1000);
   }

   public void cancelTimer() {
      // This stops a pending run but does not interrupt a run already in progress.
      cancel(); // cancel this task
      if (log.isDebugEnabled()) {
    	  log.debug("Request " + name + " timer cancelled");
      }
   }

   // As defined in TimerTask
   @Override
   public void run() {
      // An exception escaping run() would kill the shared Timer thread and stop every other task
      // on it.
      try {
         owner.onLaunchTimerTimeout();
      } catch (Exception e) {
         log.error(
            "Error during expired process handling, error: " + e.getMessage(), e);
      }
   }
}

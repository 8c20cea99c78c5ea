/*
 * Asks the notifier for a report again and again, each time after a randomly shortened delay,
 * using a LaunchTimer on a shared Timer. start schedules the first delay and stop cancels whatever
 * is pending. Each timeout produces one report, then clears the timer reference and schedules the
 * next delay, so at most one timer is held at a time.
 */
package com.vmware.vdi.agent.standalone.titan;

import com.vmware.vdi.agent.common.AsyncSessionNotifier;
import com.vmware.vdi.agent.standalone.utility.LaunchTimer;
import com.vmware.vdi.logger.Logger;

import java.util.Random;
import java.util.Timer;

public class AsyncSessionReporter implements LaunchTimer.LaunchTimerOwner {
   private static Logger log = Logger.getLogger(AsyncSessionReporter.class);

   private int mAsyncIntervalSec = 0;
   private LaunchTimer mTimer = null;
   private Timer mSharedTimer = null;
   private AsyncSessionNotifier notifier = null;
   private static final int MINIMUM_INTERVAL_SECONDS = 90; // 1.5 minutes

   private Random random;

   public AsyncSessionReporter(AsyncSessionNotifier notifier, Timer sharedTimer, int intervalSec) {
      this.notifier = notifier;
      mSharedTimer = sharedTimer;
      mAsyncIntervalSec = intervalSec;
      random = new Random();
   }

   public void start() {
      startTimer();
   }

   public void stop() {
      if (mTimer != null) {
         mTimer.cancelTimer();
         mTimer = null;
      }
   }

   private void startTimer() {
      double randomRatio = 0.25;
      // fraction lies in [0.75, 1.0), so each delay is 75% up to just under 100% of the configured
      // interval; for 600 seconds that gives 450 to 599.
      double fraction = (1 - randomRatio) + randomRatio * random.nextDouble();
      int timeoutSec = (int) (mAsyncIntervalSec * fraction);
      // Short or zero intervals are raised to 90 seconds; for 100 seconds the jittered 75 to 99
      // becomes at least 90.
      if (timeoutSec < MINIMUM_INTERVAL_SECONDS) {
    	  timeoutSec = MINIMUM_INTERVAL_SECONDS;
      }

      log.trace("AsyncReporter interval of this time is " + timeoutSec);
      try {
         // A held timer blocks a second start, and with no shared Timer nothing is ever scheduled.
         if (mSharedTimer != null && mTimer == null) {
            mTimer = new LaunchTimer("AsyncSessionReporterTimer", this, mSharedTimer, timeoutSec);
         }
      } catch (Exception e) {
         log.error("Failed to start lunch timer for AsyncSessionReporter, error: " + e.getMessage());
      }
   }

   @Override
   public void onLaunchTimerTimeout() {
      notifier.generateReport();
      // Timer should be re-started after generate finished
      mTimer = null;
      // startTimer only creates a timer when mTimer is null, so the reference must be cleared
      // first.
      startTimer();
   }

}

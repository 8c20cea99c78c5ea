/*
 * Runs a retry timer for a lock notification. The constructor creates a named Timer and schedules
 * the first one-shot task, whose run calls the owner's ResendLockNotification after lockAckTimeout
 * milliseconds. Each further schedule call arms one more retry until lockAckRetries is exceeded,
 * and cancel stops the timer for good.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class LockAcknowledgement {
   private static Logger log = Logger.getLogger(LockAcknowledgement.class);

   /**
    * Starts at -1 so the constructor's schedule makes it 0 for the first attempt. With
    * lockAckRetries 2, three calls succeed (retries 0, 1, 2) and the fourth returns false.
    */
   private long retries = -1;
   private long lockAckTimeout  = 0;
   private long lockAckRetries  = 0;
   private LockAcknowledgementTimerOwner owner;
   private Timer LockAcknowledgementTimer = null;

   public LockAcknowledgement(LockAcknowledgementTimerOwner owner, 
                              long lockAckTimeout, 
                              long lockAckRetries) {
      this.owner = owner;
      this.lockAckTimeout = lockAckTimeout;
      this.lockAckRetries = lockAckRetries;

      if (log.isDebugEnabled()) {
         log.debug("Starting LockAckTimer with timeout:" + lockAckTimeout + ", retires: " + lockAckRetries);
      }
      LockAcknowledgementTimer = new Timer("LockAcknowledgementTimer");
      schedule(); 
   }

   public boolean schedule()
   {
      if (LockAcknowledgementTimer == null) {
         log.error("LockAckTimer is null for schedule");
         return false;
      }

      retries++;
      if (retries > lockAckRetries) {
         log.info("Resend lock notification reach to max times: " + lockAckRetries);
         return false;
      }

      // Each task fires once, so another resend is armed only by calling schedule again.
      LockAcknowledgementTimer.schedule(new LockAcknowledgementTimerTask(), lockAckTimeout);
      if (log.isDebugEnabled()) {
         if (retries > 0) {
           log.debug("LockAckTimer retry times: " + retries);
         } else {
           log.debug("LockAckTimer first time");
         }
      }

      return true;
   }

   public  void cancel()
   {
      // Timer.cancel discards pending tasks. Nulling the field makes later schedule calls return
      // false instead of throwing on a cancelled Timer.
      if (LockAcknowledgementTimer != null){
         LockAcknowledgementTimer.cancel();
         LockAcknowledgementTimer = null;
      }

      if (log.isDebugEnabled()) {
         log.debug("Lock ack timer cancelled");
      }
   }

   public interface LockAcknowledgementTimerOwner {
      void ResendLockNotification();
   }

   public class LockAcknowledgementTimerTask extends TimerTask {
      @Override
      public void run()
      {
         owner.ResendLockNotification();
      }
   }
}

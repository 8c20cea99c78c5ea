// Stand-in for the maker's agent common library: sends the agent's session report through its sender, now or on a schedule.
package com.vmware.vdi.agent.common;

import com.vmware.vdi.agent.messageserver.AsyncSessionReportGenerator;
import com.vmware.vdi.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class AsyncSessionNotifier implements AsyncSessionReportGenerator {
   private static Logger log = Logger.getLogger(AsyncSessionNotifier.class);

   public interface AsyncNotificationSender {
      void sendAsyncNotification() throws Exception;
   }

   private final AsyncNotificationSender sender;
   private final long initialDelaySec;
   private Timer timer = null;

   public AsyncSessionNotifier(AsyncNotificationSender sender, long initialDelaySec) {
      this.sender = sender;
      this.initialDelaySec = initialDelaySec;
   }

   @Override
   public void generateReport() {
      try {
         sender.sendAsyncNotification();
      } catch (Exception e) {
         log.error("Failed to send the asynchronous session notification", e);
      }
   }

   /*
    * The first report goes out after the initial delay, then one every
    * intervalSec seconds (only the first one when intervalSec is not positive).
    */
   @Override
   public synchronized void start(int intervalSec) {
      stop();
      timer = new Timer("AsyncSessionNotifier", true);
      TimerTask task = new TimerTask() {
         @Override
         public void run() {
            generateReport();
         }
      };
      long delayMs = Math.max(0, initialDelaySec) * 1000;
      if (intervalSec > 0) {
         timer.schedule(task, delayMs, intervalSec * 1000L);
      } else {
         timer.schedule(task, delayMs);
      }
      log.debug("Asynchronous session notification scheduled, initial delay " + initialDelaySec
            + "s, interval " + intervalSec + "s");
   }

   @Override
   public synchronized void stop() {
      if (timer != null) {
         timer.cancel();
         timer = null;
      }
   }
}

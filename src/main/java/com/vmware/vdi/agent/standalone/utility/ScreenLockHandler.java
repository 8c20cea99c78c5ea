/*
 * Bridges screen lock state between a per-user event file and the agent. start watches the user's
 * screenLockEvent file with a FileMonitor that calls run on change. run turns "screen locked" and
 * "screen unlocked" into screenLockEvent callbacks and mirrors the state into a fixed status file.
 * lockSession asks the handler to lock or unlock and, when locking synchronously, waits up to
 * about 8 seconds for run to observe the lock. The atomic sessionLockSync flag is the hand-off
 * between those two threads.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenLockHandler implements Runnable {
   private static Logger          log                            = Logger.getLogger(ScreenLockHandler.class);
   private volatile boolean       running                        = false;
 
   private ScreenLockEventHandler screenLockEventHandler;
   private FileMonitor            fileMonitor;
   private Path                   screenLockEventPath;
   /**
    * Set by run when a locked event arrives, by stop, or when lockScreen returns false;
    * lockSession polls it.
    */
   private AtomicBoolean          sessionLockSync                = new AtomicBoolean(false);
   private static int             SCREEN_LOCK_SYNC_TIMEOUT       = 8;
   private static String          SCREEN_LOCK_EVENT_DIRECTORY    = "/var/vmware/view.";
   private static String          SCREEN_LOCK_EVENT_FILE         = "screenLockEvent";
   private static String          SCREEN_LOCK_EVENT_FILE_VMW     = "/var/vmware/viewagent/screenLockStatus";

   public interface ScreenLockEventHandler {
      void screenLockEvent(boolean screenLocked);
      boolean lockScreen(boolean lock);
   }
   
   public synchronized void start(ScreenLockEventHandler eventHandler, String UserName) {
      if(running) {
         throw new RuntimeException("Screen lock handler is already running");
      }
      
      running = true;
      screenLockEventHandler = eventHandler;
      // The user name becomes part of the directory name: user "alice" gives
      // /var/vmware/view.alice/screenLockEvent.
      screenLockEventPath = Paths.get(SCREEN_LOCK_EVENT_DIRECTORY + UserName + "/", SCREEN_LOCK_EVENT_FILE);
      log.info("Start monitor the file " + screenLockEventPath.toString());
      fileMonitor = new FileMonitor();
      fileMonitor.start(screenLockEventPath, this, false);
   }

   public synchronized void stop() {
      running = false;
      sessionLockSync.set(true);
      fileMonitor.stop();
   }
   
   // Writes the current screen lock status to the status file.
   public synchronized void writeScreenLockStatus(String content) {
      PrintWriter pw;
      try {
         // Opening truncates or creates the file, so it holds only the latest status string.
         pw = new PrintWriter(SCREEN_LOCK_EVENT_FILE_VMW);
         pw.print(content);
         pw.flush();
         pw.close();  
      } catch (FileNotFoundException e) {
         log.error("Error writing screen lock event file:" + e.getMessage());
      }
   }

   /**
    * Holds the object lock for the whole wait, so stop and writeScreenLockStatus block until it
    * returns. The flag is reset first so that only a lock event arriving after this request ends
    * the wait.
    */
   public synchronized void lockSession(boolean lock, boolean sync) {
      int count = 0;
   
      sessionLockSync.set(false);
      if (!screenLockEventHandler.lockScreen(lock)) {
         // lockScreen returned false: treat the session as already locked
         sessionLockSync.set(true);
      }
      
      if( lock && sync ) {
         // At most 8 one-second sleeps. On timeout, count ends at 9 because the final failing
         // comparison still increments it. An interrupt only cuts the current sleep short.
         while (!sessionLockSync.get() && count++ < SCREEN_LOCK_SYNC_TIMEOUT) {
            try {
               if (log.isDebugEnabled()) {
                  log.debug("Wait for session complete locked");
               }
               Thread.sleep(1000);
            } catch (InterruptedException e) {
               log.debug("Interrupted while waiting for session locked completely");
            }
         }
      }

      if (log.isDebugEnabled()) {
         // When lock or sync is false, count stays 0 and completion is logged without any wait.
         if (count >= SCREEN_LOCK_SYNC_TIMEOUT) {
            log.debug("Session " + (lock ? "locked" : "unlocked") + " timeout");
         } else {
            log.debug("Session " + (lock ? "locked" : "unlocked") + " completely");
         }
      }
   }

   @Override
   public void run() {
      try {
         String content = Utils.readTextFile(screenLockEventPath, 1024L);
         if (log.isDebugEnabled()) {
            log.debug(content);
         }
         content = content.trim();
         if (content.isEmpty()) {
            if (log.isDebugEnabled()) {
               log.debug("The file " + SCREEN_LOCK_EVENT_FILE + " is empty");
            }
            return;
         }
         // Matching ignores case after trimming, and the status file always gets the lower-case
         // form. The flag is set before writing the status because writeScreenLockStatus needs the
         // object lock, which a waiting lockSession holds until it sees this flag.
         if (content.equalsIgnoreCase("screen locked")) {
            screenLockEventHandler.screenLockEvent(true);
            sessionLockSync.set(true);
            writeScreenLockStatus("screen locked");
         } else if (content.equalsIgnoreCase("screen unlocked")) {
            screenLockEventHandler.screenLockEvent(false);
            sessionLockSync.set(false);
            writeScreenLockStatus("screen unlocked");
         } else {
            log.error("Exception string for screen lock event: " + content);
         }
      } catch (Exception e) {
         log.error("Error watching screen lock event file:" + e.getMessage());
      }
   }
}

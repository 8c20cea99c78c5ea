package com.vmware.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DesktopTimerTest {
   private final Timer timer = new Timer(true);
   private final List<String> fired = new CopyOnWriteArrayList<String>();

   private final DesktopTimer.DesktopTimerOwner owner = new DesktopTimer.DesktopTimerOwner() {
      public void onPrepareDesktopTimeout() throws Exception {
         fired.add("prepare");
         throw new Exception("owner fails");
      }

      public void onDestroyDesktopTimeout() {
         fired.add("destroy");
      }

      public void onLockDesktopTimeout() {
         fired.add("lock");
      }
   };

   @AfterEach
   void stop() {
      timer.cancel();
   }

   private void waitFor(int count) throws InterruptedException {
      long deadline = System.currentTimeMillis() + 5000;
      while (fired.size() < count && System.currentTimeMillis() < deadline) {
         Thread.sleep(10);
      }
   }

   /* A failing owner must not stop the shared timer the desktop's other timers run on */
   @Test
   void eachModeCallsItsTimeoutAndSharedTimerSurvivesFailure() throws Exception {
      new DesktopTimer(owner, DesktopTimer.Mode.PREPARE_DESKTOP, 1, timer, 0);
      waitFor(1);
      new DesktopTimer(owner, DesktopTimer.Mode.DESTROY_DESKTOP, 1, timer, 0);
      waitFor(2);
      new DesktopTimer(owner, DesktopTimer.Mode.LOCK_DESKTOP, 1, timer, 0);
      waitFor(3);
      assertEquals(List.of("prepare", "destroy", "lock"), fired);
   }

   @Test
   void cancelledTimerDoesNotFire() throws Exception {
      new DesktopTimer(owner, DesktopTimer.Mode.LOCK_DESKTOP, 1, timer, 1).cancelTimer();
      new DesktopTimer(owner, DesktopTimer.Mode.DESTROY_DESKTOP, 1, timer, 1);
      waitFor(1);
      Thread.sleep(100);
      assertEquals(List.of("destroy"), fired);
   }
}

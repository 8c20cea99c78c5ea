/*
 * Computes a load index for the agent on a timer and publishes it in the shared static loadIndex,
 * which getLbPreference maps to a preference bucket. setLbSettings stores thresholds and
 * weightages and then starts or stops the timer, while start supplies the shared Timer and period;
 * a LaunchTimer is created only once both are known. On each timeout, onLaunchTimerTimeout either
 * runs a configured custom script and reads an integer from its result file, or fetches metrics
 * through HelpdeskPlugin and combines them into a weighted sum. The agent is told to send a
 * notification when the index first becomes valid or moves by at least changeThreshold, and the
 * timer is then recreated for the next round.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.agent.common.DesktopControlNotificationType;
import com.vmware.vdi.agent.standalone.StandaloneAgent;
import com.vmware.vdi.agent.standalone.StandaloneAgentConfig;
import com.vmware.vdi.commonobjects.AgentLoadBalancePreference;
import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Element;

public class LoadBalanceHandler implements LaunchTimer.LaunchTimerOwner {

   private static Logger log = Logger.getLogger(LoadBalanceHandler.class);
   private StandaloneAgent agent;
   private StandaloneAgentConfig config = null;
   /**
    * Default minimum change between two published indexes that triggers a notification;
    * setLbSettings resets changeThreshold to it before applying any positive override.
    */
   private static int LB_CHANGE_THRESHOLD = 5;
   private boolean useCustomScript = false;
   private boolean includeSessionCount = false;
   private int changeThreshold = LB_CHANGE_THRESHOLD;
   /**
    * A threshold of zero means the metric is off; otherwise usage is scaled so reaching the
    * threshold counts as 100 load.
    */
   private int cpuThreshold = 0;
   private int memThreshold = 0;
   private double diskReadThreshold = 0;
   private double diskWriteThreshold = 0;
   private double diskQueueThreshold = 0;
   /**
    * Weightages are percentages of the effective load; setLbSettings zeroes the weight of every
    * disabled metric.
    */
   private double cpuWeightage = 5;
   private double memWeightage = 5;
   private double diskWeightage = 5;
   private double sessionCountWeightage = 5;
   private int timeoutSec = 0;
   /**
    * Cleared and recreated on every timeout, so a non-null value means a round is pending.
    */
   private LaunchTimer timer = null;
   private Timer sharedTimer = null;
   private static String name = "LoadBalanceTimer";
   // -1 means load balancing feature is not available in agent, or all the monitor's are disabled
   public static AtomicInteger loadIndex = new AtomicInteger(-1);

   /**
    * Only weightages come from config here; all thresholds stay zero, so no metric counts until
    * setLbSettings runs.
    */
   public LoadBalanceHandler(StandaloneAgent agent, StandaloneAgentConfig config) {
      this.agent = agent;
      this.config = config;
      cpuWeightage = config.getLbCpuWeightage();
      memWeightage = config.getLbMemWeightage();
      diskWeightage = config.getLbDiskWeightage();
      sessionCountWeightage = config.getLbSessionCountWeightage();
   }

   // Start timer
   private void startTimer() {
      try {
         // Without a shared Timer from start and a positive period this does nothing, so calling
         // setLbSettings before start cannot begin the rounds.
         if (sharedTimer != null && timeoutSec > 0 && timer == null) {
            timer = new LaunchTimer(name, this, sharedTimer, timeoutSec);
         }
      } catch (Exception e) {
         log.error("Failed to start launch timer for " + name + ", error: " + e.getMessage());
      }
   }

   /**
    * Returns -1 on any failure. A missing script path, a missing result path or a missing script
    * file also turns useCustomScript off, so later rounds use the metric path until setLbSettings
    * turns it back on.
    */
   private int getCustomLoadIndex() {
      int customLoadIndex = -1;
      String script =  config.getLbCustomScript();
      if (script == null || script.isEmpty()) {
         log.error("No custom load balance script specified at /etc/vmware/viewagent-custom.cfg. Disable custom script to collect load index");
         useCustomScript = false;
         return customLoadIndex;
      }

      // Get script result file
      String scriptResult = config.getLbCustomScriptResult();
      if (scriptResult == null || scriptResult.isEmpty()) {
         log.error("No script result file specified at /etc/vmware/viewagent-custom.cfg. Disable custom script to collect load index");
         useCustomScript = false;
         return customLoadIndex;
      }
      try {
         File file = new File(script);
         if (!file.exists()) {
            log.error("File " + script + " does not exist" + "Disable custom script to collect load index");
            useCustomScript = false;
            return customLoadIndex;
         }
         // Run the custom script.
         boolean finished = LinuxUtilities.runScript(script, "LB custom script", true, 8000);
         // On an unfinished run, -1 is returned but the custom script stays enabled and is retried
         // next round.
         if (!finished) {
            log.warn("Run LB custom script timeout");
            return customLoadIndex;
         }

         // Read the result
         File resultfile = new File(scriptResult);
         if (!resultfile.exists()) {
            log.error("Result file " + scriptResult + " does not exist");
            return customLoadIndex;
         }
         String content = Utils.readTextFile(resultfile.toPath(), 1024);
         // The trimmed text must be a plain integer; a NumberFormatException is caught below and
         // -1 is returned.
         customLoadIndex = Integer.parseInt(content.trim());
      } catch (Exception e) {
         log.warn("Error getting custom load index: " + e.getMessage());
      }
      return customLoadIndex;
   }

   /**
    * Sends an LbMetrics request. An ERROR element or a null response gives false; an LB element
    * copies each child's name and text into metric; any other name leaves metric empty, which also
    * gives false.
    */
   private boolean getLbMetrics(Map<String, String> metric) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("opcode", "LbMetrics");
      Element response =  HelpdeskPlugin.forwardAndHandleRequest(params);
      if (response == null) {
         return false;
      }
      if ("ERROR".equals(response.getName())) {
         log.error("getLbMetrics failed due to " + response.getStringValue());
         return false;
      } else if ("LB".equals(response.getName())) {
         for (Element e : response.elements()) {
            metric.put(e.getName(), e.getStringValue());
         }
      }
      return !(metric.isEmpty());
   }

   /**
    * Replaces the weight of the largest load with 100 minus the other weights, so the weights sum
    * to 100. Ties go to session count first, then CPU, memory and disk. Example: loads cpu 80, mem
    * 40, disk 0, session 0 with weights 5, 5, 5, 0 make CPU largest, so cpuw = 100-5-5-0 = 90 and
    * the result is 80*0.9 + 40*0.05 = 74.
    */
   private synchronized double calculateLoadIndex(double cpuLoad, double memLoad, double diskLoad, double sessionCountLoad) {
      double cpuw = cpuWeightage;
      double memw = memWeightage;
      double diskw = diskWeightage;
      double sessionw = sessionCountWeightage;
      if (sessionCountLoad >= cpuLoad && sessionCountLoad >= memLoad && sessionCountLoad >= diskLoad) {
         sessionw = 100 - cpuw - memw - diskw;
      } else if (cpuLoad >= memLoad && cpuLoad >= diskLoad && cpuLoad >= sessionCountLoad) {
         cpuw = 100 - memw - diskw - sessionw;
      } else if (memLoad >= cpuLoad && memLoad >= diskLoad && memLoad >= sessionCountLoad) {
         memw = 100 - cpuw - diskw - sessionw;
      } else if (diskLoad >= cpuLoad && diskLoad >= memLoad && diskLoad >= sessionCountLoad) {
         diskw = 100 - cpuw - memw - sessionw;
      }
      double effectiveLoad = cpuLoad * cpuw / 100 + memLoad * memw / 100 + diskLoad * diskw / 100 +
      sessionCountLoad * sessionw / 100;

      log.trace("Load balancing effective load index " + Double.toString(effectiveLoad));
      // The result is clamped to 100.
      return (effectiveLoad > 100) ? 100 : effectiveLoad;
   }

   /**
    * Returns -1 when metrics cannot be fetched or no metric is enabled; otherwise the weighted
    * load truncated to int.
    */
   private int getEffectiveLoadIndex() {
      double cpuLoad = 0;
      double memLoad = 0;
      double diskReadLoad = 0;
      double diskWriteLoad = 0;
      double diskQueueLoad = 0;

      // The overall diskload will be used in calculate loadindex directly, instead of the (diskreadload+diskwriteload+diskqueueload)
      double diskOverallLoad = 0;

      double sessionCountLoad = 0;
      double effectiveLoad = -1;
      boolean isLbEnabled = false;
      Map<String, String> metric = new HashMap<String, String>();
      if (getLbMetrics(metric)) {
         if (cpuThreshold != 0) {
            double cpuUsage = Double.parseDouble(metric.get("cpuUsage"));
            // Example: usage 40 with threshold 80 gives 50; any usage above 80 gives 100.
            cpuLoad = (cpuUsage > cpuThreshold) ? 100 : cpuUsage / cpuThreshold * 100;
            isLbEnabled = true;
         }
         if (memThreshold != 0) {
            double memUsage = Double.parseDouble(metric.get("memUsage"));
            memLoad = (memUsage > memThreshold) ? 100 : memUsage/memThreshold * 100;
            isLbEnabled = true;
         }
         if (diskReadThreshold != 0) {
            double diskRead = Double.parseDouble(metric.get("diskRead"));
            diskReadLoad = (diskRead > diskReadThreshold) ? 100 : diskRead/diskReadThreshold * 100;
            isLbEnabled = true;
         }
         if (diskWriteThreshold != 0) {
            double diskWrite = Double.parseDouble(metric.get("diskWrite"));
            diskWriteLoad = (diskWrite > diskWriteThreshold) ? 100 : diskWrite/diskWriteThreshold * 100;
            isLbEnabled = true;
         }
         if (diskQueueThreshold != 0) {
            double diskQueue = Double.parseDouble(metric.get("diskQueue"));
            diskQueueLoad = (diskQueue > diskQueueThreshold) ? 100 : diskQueue / diskQueueThreshold * 100;
            isLbEnabled = true;
         }

         // Averages only the enabled disk parts: read 100 and queue 50 enabled with write off
         // gives (100+0+50)/2 = 75.
         double nlDiskThreshold = (diskReadThreshold != 0 ? 1 : 0) + (diskWriteThreshold != 0 ? 1 : 0) + (diskQueueThreshold != 0 ? 1 : 0 );
         if (nlDiskThreshold > 0) {
            diskOverallLoad = (diskReadLoad+diskWriteLoad+diskQueueLoad)/nlDiskThreshold;
         }
         if (includeSessionCount) {
            // compute the session count load
            sessionCountLoad = (double)agent.getActiveDesktopCount()/config.getMaxSessions() * 100;
            isLbEnabled = true;
         }
         if (!isLbEnabled) {
            log.trace("Load balancing is disabled, sending -1 as load index");
            return -1;
         }
         log.trace("cpuLoad " + Double.toString(cpuLoad) + " memLoad " + Double.toString(memLoad) + " diskLoad " +
         Double.toString(diskOverallLoad) + " sessionCoudLoad " + Double.toString(sessionCountLoad));
         effectiveLoad = calculateLoadIndex(cpuLoad, memLoad, diskOverallLoad, sessionCountLoad);
      }
      // The cast truncates, so 74.9 is published as 74.
      return (int)effectiveLoad;
   }

   /**
    * Replaces every setting at once. CPU and memory thresholds outside 1 to 100 and non-positive
    * disk thresholds are stored as zero, and the matching weight is zeroed. A non-positive
    * changeThreshold keeps the default.
    */
   public synchronized void setLbSettings(boolean useCustomScript, boolean includeSessionCount,
   int cpuThreshold, int memThreshold, double diskReadThreshold, double diskWriteThreshold, double diskQueueThreshold, int changeThreshold) {

      this.useCustomScript = useCustomScript;
      this.includeSessionCount = includeSessionCount;
      if (includeSessionCount) {
         sessionCountWeightage = config.getLbSessionCountWeightage();
      } else {
         sessionCountWeightage = 0;
      }

      // Update values
      this.cpuThreshold = 0;
      this.memThreshold = 0;
      this.diskReadThreshold = 0;
      this.diskWriteThreshold = 0;
      this.diskQueueThreshold = 0;
      this.changeThreshold = LB_CHANGE_THRESHOLD;

      if (changeThreshold > 0 && changeThreshold != LB_CHANGE_THRESHOLD) {
         this.changeThreshold = changeThreshold;
      }

      if (cpuThreshold > 0 && cpuThreshold <= 100)  {
         this.cpuThreshold = cpuThreshold;
         cpuWeightage = config.getLbCpuWeightage();
      } else {
         cpuWeightage = 0;
      }

      if (memThreshold > 0 && memThreshold <= 100) {
         this.memThreshold = memThreshold;
         memWeightage = config.getLbMemWeightage();
      } else {
         memWeightage = 0;
      }

      if (diskReadThreshold > 0) {
         this.diskReadThreshold = diskReadThreshold;
      }

      if (diskWriteThreshold > 0) {
         this.diskWriteThreshold = diskWriteThreshold;
      }

      if (diskQueueThreshold > 0) {
         this.diskQueueThreshold = diskQueueThreshold;
      }

      if (diskReadThreshold > 0 || diskWriteThreshold > 0 || diskQueueThreshold > 0) {
         diskWeightage = config.getLbDiskWeightage();
      } else {
         diskWeightage = 0;
      }

      // This check uses the raw arguments. When every feature is off, stop cancels the timer and
      // publishes -1; otherwise a timer is started only if none is pending.
      if (!this.useCustomScript && !this.includeSessionCount && cpuThreshold == 0 && memThreshold == 0 &&
      diskReadThreshold == 0 && diskWriteThreshold == 0 && diskQueueThreshold == 0) {
         stop();
      } else {
         if (timer == null) startTimer();
      }
   }

   /**
    * Buckets: above 90 BLOCK, 76 to 90 HIGH, 26 to 75 MED, 1 to 25 LOW. For example, 74 maps to
    * MED.
    */
   public static AgentLoadBalancePreference getLbPreference() {
      int index = loadIndex.get();
      if (index > 90) {
         return AgentLoadBalancePreference.BLOCK;
      } else if (index > 75) {
         return AgentLoadBalancePreference.HIGH;
      }  else if (index > 25) {
         return AgentLoadBalancePreference.MED;
      } else if (index > 0) {
         return AgentLoadBalancePreference.LOW;
      } else {
         // both 0 and -1 are invalid values
         return AgentLoadBalancePreference.MED;
      }
   }

   /**
    * Must be called for any round to run, because startTimer needs the shared Timer and the period
    * stored here.
    */
   public void start(Timer sharedTimer, int timeoutSec) {
      this.sharedTimer = sharedTimer;
      this.timeoutSec = timeoutSec;
      startTimer();
   }

   /**
    * Resetting loadIndex to -1 makes getLbPreference fall back to MED.
    */
   public synchronized void stop() {
      // Stop the timer
      try {
         if (timer != null) {
            timer.cancelTimer();
            timer = null;
         }
      } catch (Exception e) {
         log.error("Failed to stop launch timer for " + name + ", error: " + e.getMessage());
      }
      loadIndex.set(-1);
   }

   /**
    * Synchronized with setLbSettings and stop, so settings cannot change during a round.
    */
   @Override
   public synchronized void onLaunchTimerTimeout() {
      // Update loadIndex value every timeSec
      int currentIndex = -1;
      if (useCustomScript) {
         currentIndex = getCustomLoadIndex();
      } else {
         currentIndex = getEffectiveLoadIndex();
      }

      // If the current loadIndex changed more than a threshold, let the agent send the load index to broker
      int previous = loadIndex.getAndSet(currentIndex);
      // Example with threshold 5: a change from 40 to 46 notifies, and 40 to 44 does not. A drop
      // from 40 to -1 also notifies, since the difference is 41.
      if ((previous == -1 && currentIndex != -1) || (Math.abs(currentIndex - previous) >= changeThreshold)) {
         try {
            agent.sendDesktopControlNotification(DesktopControlNotificationType.LB_EFFECTIVE_LOAD, null);
         } catch (Exception e) {
            log.error("Failed to send load balance effective load message");
         }
      }

      // Restart timer
      timer = null;
      // Schedules the next round, which keeps the updates periodic.
      startTimer();
   }
}

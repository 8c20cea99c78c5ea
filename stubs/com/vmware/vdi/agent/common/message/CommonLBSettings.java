// Stand-in for the broker message library: the load balance settings the broker pushes (PushLBSettings, ReconfigureRequest).
package com.vmware.vdi.agent.common.message;

public class CommonLBSettings {
   public boolean useCustomScript;
   public boolean includeSessionCount;
   public int cpuThreshold;
   public int memThreshold;
   public double diskReadLatencyThreshold;
   public double diskWriteLatencyThreshold;
   public double diskQueueLenThreshold;
}

// Stand-in for the maker's common objects library: the load preference the agent reports to the broker.
package com.vmware.vdi.commonobjects;

public enum AgentLoadBalancePreference {
   BLOCK,
   HIGH,
   MED,
   LOW
}

// Stand-in for the broker message library: the broker disables the agent (suspend/reset given as "true"/"false").
package com.vmware.vdi.agent.common.message;

public class DisableRequest extends BrokerAgentRequest {
   public String suspend;
   public String reset;
}

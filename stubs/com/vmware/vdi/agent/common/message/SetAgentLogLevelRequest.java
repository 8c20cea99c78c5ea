// Stand-in for the broker message library: the broker sets the agent's log level of a feature.
package com.vmware.vdi.agent.common.message;

public class SetAgentLogLevelRequest extends BrokerAgentRequest {
   public boolean reset;
   public String feature;
   public String logLevel;
}

// Stand-in for the broker message library: the broker enables the agent again.
package com.vmware.vdi.agent.common.message;

public class EnableRequest extends BrokerAgentRequest {
}

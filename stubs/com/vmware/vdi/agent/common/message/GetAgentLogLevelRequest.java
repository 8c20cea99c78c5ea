// Stand-in for the broker message library: the broker asks for the agent's log levels.
package com.vmware.vdi.agent.common.message;

public class GetAgentLogLevelRequest extends BrokerAgentRequest {
}

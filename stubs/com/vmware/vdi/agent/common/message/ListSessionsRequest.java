// Stand-in for the broker message library: the broker asks for the agent's sessions.
package com.vmware.vdi.agent.common.message;

public class ListSessionsRequest extends BrokerAgentRequest {
}

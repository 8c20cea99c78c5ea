// Stand-in for the broker message library: the broker asks the agent to power the machine off.
package com.vmware.vdi.agent.common.message;

public class ShutDownRequest extends BrokerAgentRequest {
}

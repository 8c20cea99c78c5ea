// Stand-in for the broker message library: the broker pushes profiler data (the agent ignores it).
package com.vmware.vdi.agent.common.message;

public class SetProfilerDataRequest extends BrokerAgentRequest {
}

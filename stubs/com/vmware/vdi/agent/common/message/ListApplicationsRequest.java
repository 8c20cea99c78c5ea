// Stand-in for the broker message library: the broker asks for the installed applications.
package com.vmware.vdi.agent.common.message;

public class ListApplicationsRequest extends BrokerAgentRequest {
}

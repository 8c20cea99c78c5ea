// Stand-in for the broker message library: the broker asks which of the given applications are installed.
package com.vmware.vdi.agent.common.message;

import java.util.List;

public class VerifyApplicationsRequest extends BrokerAgentRequest {
   public List<String> applicationExecutables;
}

// Stand-in for the broker message library: the cloud asks the agent to fetch its certificate-SSO data from the enrollment server.
package com.vmware.vdi.agent.common.message.titan;

import com.vmware.vdi.agent.common.message.BrokerAgentRequest;

public class LoginSSOv2Request extends BrokerAgentRequest {
   public String esUrl;
   public long timeout;
   public String bindingToken;
   public String certificateSSOId;
}

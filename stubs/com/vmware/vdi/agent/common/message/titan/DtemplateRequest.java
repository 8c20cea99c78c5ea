// Stand-in for the broker message library: the cloud's desktop template with the domain to join and its accounts.
package com.vmware.vdi.agent.common.message.titan;

import com.vmware.vdi.agent.common.message.BrokerAgentRequest;

public class DtemplateRequest extends BrokerAgentRequest {
   public String domain;
   public String defaultOU;
   public String userName;
   public String password;
   public String auxiliaryUsername;
   public String auxiliaryPassword;
}

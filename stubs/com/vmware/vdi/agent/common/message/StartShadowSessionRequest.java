// Stand-in for the broker message library: the broker starts a collaboration (shadow) session.
package com.vmware.vdi.agent.common.message;

public class StartShadowSessionRequest extends BrokerAgentRequest {
   public String sessionGuid;
   public String brokerUserSid;
   public String userName;
}

// Stand-in for the broker message library: the broker logs a session off.
package com.vmware.vdi.agent.common.message;

public class LogoutSessionRequest extends BrokerAgentRequest {
   public String sessionId;
   public String userDn;
}

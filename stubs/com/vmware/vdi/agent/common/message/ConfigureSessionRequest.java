// Stand-in for the broker message library: the broker configures a session (ends its pre-launch state).
package com.vmware.vdi.agent.common.message;

public class ConfigureSessionRequest extends BrokerAgentRequest {
   public String sessionId;
   public boolean preLaunch;
}

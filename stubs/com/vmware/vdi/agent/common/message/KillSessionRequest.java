// Stand-in for the broker message library: the broker kills a session.
package com.vmware.vdi.agent.common.message;

public class KillSessionRequest extends BrokerAgentRequest {
   public String sessionId;
   public String userDn;
   public String dSpecId;
}

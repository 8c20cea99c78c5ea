// Stand-in for the broker message library: the broker's answer to the agent's account lookup for collaboration.
package com.vmware.vdi.agent.common.message;

public class LookupAccountInfoResponse extends BrokerAgentRequest {
   public String sessionId;
   public String sid;
   public String name;
   public String email;
   public String account;
}

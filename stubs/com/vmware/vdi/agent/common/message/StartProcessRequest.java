// Stand-in for the broker message library: the broker starts an application in a session.
package com.vmware.vdi.agent.common.message;

public class StartProcessRequest extends BrokerAgentRequest {
   public String sessionID;
   public String appId;
   public String appExecutable;
   public String appArguments;
}

// Stand-in for the broker message library: the broker shows a message to one or all sessions.
package com.vmware.vdi.agent.common.message;

public class MessageBoxRequest extends BrokerAgentRequest {
   public String sessionId;
   public boolean broadcastAllSesions;
   public String icon;
   public String text;
}

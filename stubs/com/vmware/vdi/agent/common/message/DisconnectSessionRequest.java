// Stand-in for the broker message library: the broker disconnects a session.
package com.vmware.vdi.agent.common.message;

public class DisconnectSessionRequest extends BrokerAgentRequest {
   public String sessionId;
   public String userDn;
   public String dspecId;
   public String disconnectReason;
}

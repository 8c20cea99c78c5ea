// Stand-in for the broker message library: the broker acknowledges a session lock notification.
package com.vmware.vdi.agent.common.message;

public class LockAcknowledgeRequest extends BrokerAgentRequest {
   public String lockId;
   public String userDn;
}

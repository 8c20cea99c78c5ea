// Stand-in for the broker message library: the agent's events to the broker (type, agent name, pool, server and session) as XML.
package com.vmware.vdi.agent.common.message;

import com.vmware.vdi.agent.common.Session;
import com.vmware.vdi.agent.messageserver.ComponentResponse;

public class AgentEventFactory {
   public enum AgentEventType {
      AGENT_STARTUP,
      AGENT_SHUTDOWN,
      AGENT_RECONFIGURED,
      AGENT_CONNECTED,
      AGENT_DISCONNECTED,
      AGENT_PENDING,
      AGENT_PENDING_EXPIRED,
      AGENT_ENDED
   }

   public static ComponentResponse agentEvent(AgentEventType type, String name, String poolDn, String serverDn,
         Session session) {
      return AgentMessageFactory.build("AgentEvent", "type", type, "time", System.currentTimeMillis(),
            "name", name, "poolDn", poolDn, "serverDn", serverDn, "session", session);
   }
}

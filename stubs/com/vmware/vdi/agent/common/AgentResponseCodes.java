// Stand-in for the maker's agent common library: the result codes of the agent's answers to the broker.
package com.vmware.vdi.agent.common;

public class AgentResponseCodes {
   public enum AgentErrorCode {
      AGENT_ERR_OK,
      AGENT_ERR_FAILURE,
      AGENT_ERR_DISABLED,
      AGENT_ERR_MAXSESSIONS,
      AGENT_ERR_MAX_STARTSESSIONS,
      AGENT_ERR_LOGOFF_IN_PROGRESS,
      AGENT_ERR_PROTOCOL_FAILURE
   }
}

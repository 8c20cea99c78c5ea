// Stand-in for the broker message library: the cloud cancels an agent update (read from the command's JSON key "ID").
package com.vmware.vdi.agent.common.message.titan;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vdi.agent.common.message.BrokerAgentRequest;

public class CancelAgentUpdateRequest extends BrokerAgentRequest {
   public String updateId;

   public CancelAgentUpdateRequest(JsonNode node) {
      updateId = node.path("ID").asText();
   }
}

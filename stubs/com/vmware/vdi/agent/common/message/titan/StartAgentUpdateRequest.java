// Stand-in for the broker message library: the cloud asks the agent to update itself (read from the command's JSON, keys as UpdateManager stores them).
package com.vmware.vdi.agent.common.message.titan;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vdi.agent.common.message.BrokerAgentRequest;

public class StartAgentUpdateRequest extends BrokerAgentRequest {
   public String updateId;
   public String url;
   public String checksum;
   public String fileSize;
   public String version;
   public String options;
   public String packageFileName;
   public String relativeFolderPath;
   public String metadata_vmId;
   public String metadata_cmdTopic;
   public String metadata_edgeId;
   public String metadata_agentCommand;
   public String metadata_responseTopic;

   public StartAgentUpdateRequest(JsonNode node) {
      updateId = node.path("ID").asText();
      url = node.path("URL").asText();
      checksum = node.path("CHECKSUM").asText();
      fileSize = node.path("FILESIZE").asText();
      version = node.path("VERSION").asText();
      options = node.path("OPTIONS").asText();
      packageFileName = node.path("PACKAGEFILENAME").asText();
      relativeFolderPath = node.path("RELATIVEFOLDERPATH").asText();
      JsonNode metadata = node.path("METADATA");
      metadata_vmId = metadata.path("VMID").asText();
      metadata_cmdTopic = metadata.path("CMDTOPIC").asText();
      metadata_edgeId = metadata.path("EDGEID").asText();
      metadata_agentCommand = metadata.path("AGENTCOMMAND").asText();
      metadata_responseTopic = metadata.path("RESPONSETOPIC").asText();
   }
}

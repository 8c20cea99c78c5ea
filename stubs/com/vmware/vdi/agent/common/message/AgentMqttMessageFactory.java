// Stand-in for the broker message library: decodes the cloud's MQTT JSON commands into requests and builds the agent's MQTT messages as JSON.
package com.vmware.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vdi.agent.common.Session;
import com.vmware.vdi.agent.common.message.titan.DtemplateRequest;
import com.vmware.vdi.logger.Logger;

import java.util.List;
import java.util.Map;

/**
 * A command is {"command": "&lt;request class name, "Request" may be left off&gt;", "id": "...", "data": {fields}};
 * the fields are the request's public fields by name. A message the agent sends is a JSON object
 * {"type": "&lt;message name&gt;", one member per value handed in}.
 */
public class AgentMqttMessageFactory {
   private static Logger log = Logger.getLogger(AgentMqttMessageFactory.class);

   // ---- requests ----

   public static BrokerAgentRequest decodeRequest(String payload) throws Exception {
      JsonNode node = AgentMessageFactory.MAPPER.readTree(payload);
      JsonNode data = node.has("data") ? node.get("data") : node;
      BrokerAgentRequest request = decode(node.path("command").asText(), data);
      if (request.id == null && node.hasNonNull("id")) {
         request.id = node.get("id").asText();
      }
      return request;
   }

   public static BrokerAgentRequest decodeRequest(String command, String payload) throws Exception {
      return decode(command, AgentMessageFactory.MAPPER.readTree(payload));
   }

   public static DtemplateRequest decodeDtemplateRequest(String payload) throws Exception {
      DtemplateRequest request = AgentMessageFactory.MAPPER.readValue(payload, DtemplateRequest.class);
      request.isMqttRequest = true;
      return request;
   }

   private static BrokerAgentRequest decode(String command, JsonNode data) throws Exception {
      String name = command;
      try {
         AgentMessageFactory.requestClass(name);
      } catch (Exception e) {
         name = command + "Request";
      }
      BrokerAgentRequest request = AgentMessageFactory.toRequest(name, data);
      request.isMqttRequest = true;
      return request;
   }

   // ---- messages ----

   private static String json(String type, Object... namesAndValues) {
      try {
         ObjectNode node = AgentMessageFactory.MAPPER.createObjectNode().put("type", type);
         node.setAll((ObjectNode) AgentMessageFactory.MAPPER.valueToTree(AgentMessageFactory.values(namesAndValues)));
         return AgentMessageFactory.MAPPER.writeValueAsString(node);
      } catch (Exception e) {
         log.error("Failed to write the " + type + " message: " + e.getMessage());
         return "";
      }
   }

   public static String commonResponse(String id) {
      return json("CommonResponse", "id", id);
   }

   public static String LoginSSOv2Response(String id) {
      return json("LoginSSOv2Response", "id", id);
   }

   public static String sessionCommandsResponse(String id, String command) {
      return json("SessionCommandsResponse", "id", id, "command", command);
   }

   public static String fundamentalErrorResponse(String id, String errorMessage) {
      return json("FundamentalErrorResponse", "id", id, "errorMessage", errorMessage);
   }

   public static String sessionLockedErrorResponse(String id, String errorMessage) {
      return json("SessionLockedErrorResponse", "id", id, "errorMessage", errorMessage);
   }

   public static String disconnectSessionResponse(String id, String dSpecId) {
      return json("DisconnectSessionResponse", "id", id, "dSpecId", dSpecId);
   }

   public static String disconnectErrorResponse(String id, String dSpecId, String errorMessage) {
      return json("DisconnectErrorResponse", "id", id, "dSpecId", dSpecId, "errorMessage", errorMessage);
   }

   public static String killSessionResponse(String id, String userDn, String dSpecId) {
      return json("KillSessionResponse", "id", id, "userDn", userDn, "dSpecId", dSpecId);
   }

   public static String startSessionResponse(String id, String serverToken, String sessionGuid, String ipAddress,
         Object protocolPort, String protocolName, String blastToken, Map<String, String> certData) {
      return json("StartSessionResponse", "id", id, "serverToken", serverToken, "sessionGuid", sessionGuid,
            "ipAddress", ipAddress, "protocolPort", protocolPort, "protocolName", protocolName,
            "blastToken", blastToken, "certData", certData);
   }

   public static String listApplicationResponse(String id, List<?> applications, Map<String, ?> icons) {
      return json("ListApplicationsResponse", "id", id, "applications", applications, "icons", icons);
   }

   public static String getIconsResponse(String id, List<?> icons) {
      return json("GetIconsResponse", "id", id, "icons", icons);
   }

   public static String lbLoadIndexMessage(String loadIndex) {
      return json("LbLoadIndexMessage", "loadIndex", loadIndex);
   }

   private static String sessionStatus(String type, String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions) {
      return json(type, "ipAddress", ipAddress, "ip6Address", ip6Address, "poolDn", poolDn,
            "session", session, "sessions", sessions);
   }

   public static String sessionConnectedResponse(String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions) {
      return sessionStatus("SessionConnected", ipAddress, ip6Address, poolDn, session, sessions);
   }

   public static String sessionDisconnectedMessage(String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions) {
      return sessionStatus("SessionDisconnected", ipAddress, ip6Address, poolDn, session, sessions);
   }

   public static String sessionEndedMessage(String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions) {
      return sessionStatus("SessionEnded", ipAddress, ip6Address, poolDn, session, sessions);
   }

   public static String sessionExpiredMessage(String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions) {
      return sessionStatus("SessionExpired", ipAddress, ip6Address, poolDn, session, sessions);
   }

   public static String sessionPendingMessage(String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions) {
      return sessionStatus("SessionPending", ipAddress, ip6Address, poolDn, session, sessions);
   }

   public static String asyncNotificationMessage(long startTime, String dnsName, Map<String, Integer> protocols,
         Object domain, List<Session> sessions, Object maxSessions, boolean terminalServicesSupported,
         Object agentBuildVersion, Object agentBuildNum, Object platform, Object osVersionMajor,
         Object osVersionMinor, int loadIndex, Object lbPreference, Object errorCode, StringBuilder additionalXml) {
      return json("AsyncNotification", "startTime", startTime, "dnsName", dnsName, "protocols", protocols,
            "domain", domain, "sessions", sessions, "maxSessions", maxSessions,
            "terminalServicesSupported", terminalServicesSupported, "agentBuildVersion", agentBuildVersion,
            "agentBuildNum", agentBuildNum, "platform", platform, "osVersionMajor", osVersionMajor,
            "osVersionMinor", osVersionMinor, "loadIndex", loadIndex, "lbPreference", lbPreference,
            "errorCode", errorCode, "additionalXml", additionalXml);
   }
}

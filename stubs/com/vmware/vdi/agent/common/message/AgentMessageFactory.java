// Stand-in for the broker message library: parses broker request XML into requests and builds the agent's responses and notifications as XML.
package com.vmware.vdi.agent.common.message;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.vmware.vdi.agent.common.Session;
import com.vmware.vdi.agent.messageserver.ComponentResponse;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Requests: the root element is the request's class name, each child element one public field
 * of it (by name); a list is repeated child elements, a map or nested object has child elements.
 * Messages the agent sends: the root element is the builder's name capitalized, one child element
 * per value handed in (none when null), written the same way.
 */
public class AgentMessageFactory {
   static final ObjectMapper MAPPER = new ObjectMapper()
         .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
         .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
         .configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);

   static {
      // an empty map or list element keeps the request's default
      MAPPER.configOverride(Map.class).setSetterInfo(JsonSetter.Value.forValueNulls(Nulls.SKIP));
      MAPPER.configOverride(List.class).setSetterInfo(JsonSetter.Value.forValueNulls(Nulls.SKIP));
   }

   private static volatile boolean mockJms = false;

   /** An XML fragment handed in as text, written as elements. */
   private static final class Raw {
      final String xml;

      private Raw(String xml) {
         this.xml = xml;
      }
   }

   private static Raw raw(Object xml) {
      return xml == null ? null : new Raw(xml.toString());
   }

   public static void setMockJms(boolean mock) {
      mockJms = mock;
   }

   public static boolean isMockJms() {
      return mockJms;
   }

   // ---- requests ----

   public static BrokerAgentRequest parseRequest(String xml) throws Exception {
      Element root = DocumentHelper.parseText(xml).getRootElement();
      return toRequest(root.getName(), fields(root));
   }

   static BrokerAgentRequest toRequest(String name, JsonNode fields) throws Exception {
      Class<? extends BrokerAgentRequest> c = requestClass(name);
      try {
         Constructor<? extends BrokerAgentRequest> fromJson = c.getConstructor(JsonNode.class);
         return fromJson.newInstance(fields);
      } catch (NoSuchMethodException e) {
         return MAPPER.treeToValue(fields, c);
      }
   }

   static Class<? extends BrokerAgentRequest> requestClass(String name) throws Exception {
      String pkg = BrokerAgentRequest.class.getPackage().getName();
      for (String className : new String[] { pkg + "." + name, pkg + ".titan." + name }) {
         try {
            Class<?> c = Class.forName(className);
            if (BrokerAgentRequest.class.isAssignableFrom(c) && c != BrokerAgentRequest.class) {
               return c.asSubclass(BrokerAgentRequest.class);
            }
         } catch (ClassNotFoundException e) {
            // try the next package
         }
      }
      throw new Exception("Not a broker request: " + name);
   }

   private static ObjectNode fields(Element e) {
      ObjectNode node = MAPPER.createObjectNode();
      for (Element child : e.elements()) {
         JsonNode value = child.elements().isEmpty() ? TextNode.valueOf(child.getText().trim()) : fields(child);
         JsonNode old = node.get(child.getName());
         if (old == null) {
            node.set(child.getName(), value);
         } else if (old.isArray()) {
            ((ArrayNode) old).add(value);
         } else {
            node.set(child.getName(), MAPPER.createArrayNode().add(old).add(value));
         }
      }
      return node;
   }

   // ---- writing values ----

   /** Turns a value into text, a number, a boolean, a list or a map of those. */
   static Object plain(Object v) {
      if (v == null || v instanceof Number || v instanceof Boolean || v instanceof Raw) {
         return v;
      }
      if (v instanceof CharSequence || v instanceof Enum || v instanceof Character) {
         return v.toString();
      }
      if (v instanceof byte[]) {
         return Base64.getEncoder().encodeToString((byte[]) v);
      }
      if (v instanceof Session) {
         Session s = (Session) v;
         return values("sessionId", s.getSessionID(), "state", s.getState(), "userName", s.getUsername(),
               "domain", s.getDomainName(), "userDn", s.getUserDN(), "sessionType", s.getSessionType(),
               "protocol", s.getSessionProtocol(), "guid", s.getGuid(), "startTime", s.getStartTime());
      }
      if (v instanceof Map) {
         Map<String, Object> m = new LinkedHashMap<>();
         ((Map<?, ?>) v).forEach((key, value) -> m.put(String.valueOf(key), plain(value)));
         return m;
      }
      if (v instanceof Iterable) {
         List<Object> l = new ArrayList<>();
         ((Iterable<?>) v).forEach(item -> l.add(plain(item)));
         return l;
      }
      try {
         return plain(MAPPER.convertValue(v, Map.class));
      } catch (IllegalArgumentException e) {
         return v.toString();
      }
   }

   static Map<String, Object> values(Object... namesAndValues) {
      Map<String, Object> m = new LinkedHashMap<>();
      for (int i = 0; i < namesAndValues.length; i += 2) {
         m.put((String) namesAndValues[i], plain(namesAndValues[i + 1]));
      }
      return m;
   }

   private static void add(Element parent, String name, Object v) {
      if (v == null) {
         return;
      }
      if (v instanceof List) {
         ((List<?>) v).forEach(item -> add(parent, name, item));
      } else if (v instanceof Map) {
         Element e = parent.addElement(name);
         ((Map<?, ?>) v).forEach((key, value) -> add(e, String.valueOf(key), value));
      } else if (v instanceof Raw) {
         Element e = parent.addElement(name);
         try {
            Document fragment = DocumentHelper.parseText("<r>" + ((Raw) v).xml + "</r>");
            for (Node n : new ArrayList<>(fragment.getRootElement().content())) {
               e.add((Node) n.clone());
            }
         } catch (Exception ex) {
            e.addText(((Raw) v).xml);
         }
      } else {
         parent.addElement(name).addText(String.valueOf(v));
      }
   }

   static String xml(String root, Object... namesAndValues) {
      Element e = DocumentHelper.createElement(root);
      values(namesAndValues).forEach((name, value) -> add(e, name, value));
      return e.asXML();
   }

   static ComponentResponse build(String root, Object... namesAndValues) {
      return new ComponentResponse(xml(root, namesAndValues));
   }

   /* the names and values every message of a kind carries, then the message's own */
   private static Object[] concat(Object[] common, Object[] more) {
      Object[] all = Arrays.copyOf(common, common.length + more.length);
      System.arraycopy(more, 0, all, common.length, more.length);
      return all;
   }

   private static ComponentResponse response(String root, String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn, Object... more) {
      return build(root, concat(new Object[] { "jmsMessageId", jmsMessageId, "id", id, "serverDn", serverDn,
            "dnsName", dnsName, "poolDn", poolDn }, more));
   }

   // ---- responses ----

   public static ComponentResponse listSessionsResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn, String ipAddress, String ip6Address, long startTime, String protocol,
         Object protocolPort, Object domain, List<Session> sessions, Object maxSessions,
         boolean terminalServicesSupported, Object version, int loadIndex, Object lbPreference) {
      return response("ListSessionsResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "startTime", startTime, "protocol", protocol,
            "protocolPort", protocolPort, "domain", domain, "sessions", sessions, "maxSessions", maxSessions,
            "terminalServicesSupported", terminalServicesSupported, "version", version,
            "loadIndex", loadIndex, "lbPreference", lbPreference);
   }

   public static ComponentResponse reconfigureResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn) {
      return response("ReconfigureResponse", jmsMessageId, id, serverDn, dnsName, poolDn);
   }

   public static ComponentResponse shutDownResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn) {
      return response("ShutDownResponse", jmsMessageId, id, serverDn, dnsName, poolDn);
   }

   public static ComponentResponse errorResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn, Object errorCode) {
      return response("ErrorResponse", jmsMessageId, id, serverDn, dnsName, poolDn, "errorCode", errorCode);
   }

   public static ComponentResponse featureDataResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn, String ipAddress, String ip6Address, String featureData) {
      return response("FeatureDataResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "featureData", raw(featureData));
   }

   public static ComponentResponse helpdeskResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn, String ipAddress, String ip6Address, String helpdeskData) {
      return response("HelpdeskResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "helpdeskData", raw(helpdeskData));
   }

   public static ComponentResponse disconnectSessionResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn, String ipAddress, String ip6Address) {
      return response("DisconnectSessionResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address);
   }

   public static ComponentResponse logoutSessionResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn, String ipAddress, String ip6Address) {
      return response("LogoutSessionResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address);
   }

   public static ComponentResponse killSessionResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn, String ipAddress, String ip6Address) {
      return response("KillSessionResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address);
   }

   public static ComponentResponse disableResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn, String ipAddress, String ip6Address) {
      return response("DisableResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address);
   }

   public static ComponentResponse messageBoxResponse(String jmsMessageId, String id, String serverDn,
         String dnsName, String poolDn, String ipAddress, String ip6Address) {
      return response("MessageBoxResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address);
   }

   public static ComponentResponse fundamentalErrorResponse(String jmsMessageId, String id, String errorMessage) {
      return build("FundamentalErrorResponse", "jmsMessageId", jmsMessageId, "id", id, "errorMessage", errorMessage);
   }

   public static ComponentResponse sessionLockedErrorResponse(String jmsMessageId, String id, String errorMessage) {
      return build("SessionLockedErrorResponse", "jmsMessageId", jmsMessageId, "id", id, "errorMessage", errorMessage);
   }

   public static ComponentResponse startSessionResponse(String jmsMessageId, String serverDn, String dnsName,
         String poolDn, String id, String ipAddress, String ip6Address, Object protocolPort, String protocolName,
         String vmName, String serverToken, String sessionGuid) {
      return startSessionResponse(jmsMessageId, serverDn, dnsName, poolDn, id, ipAddress, ip6Address,
            protocolPort, protocolName, vmName, serverToken, sessionGuid, null, null, null);
   }

   public static ComponentResponse startSessionResponse(String jmsMessageId, String serverDn, String dnsName,
         String poolDn, String id, String ipAddress, String ip6Address, Object protocolPort, String protocolName,
         String vmName, String serverToken, String sessionGuid, Object extra1, Object extra2,
         Map<String, String> certData) {
      return response("StartSessionResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "protocolPort", protocolPort,
            "protocolName", protocolName, "vmName", vmName, "serverToken", serverToken,
            "sessionGuid", sessionGuid, "extra1", extra1, "extra2", extra2, "certData", certData);
   }

   public static ComponentResponse startProcessResponse(String jmsMessageId, String serverDn, String dnsName,
         String poolDn, String id, String ipAddress, String ip6Address, Object errorCode) {
      return response("StartProcessResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "errorCode", errorCode);
   }

   public static ComponentResponse configureSessionResponse(String jmsMessageId, String serverDn, String dnsName,
         String poolDn, String id, String ipAddress, String ip6Address, Object errorCode) {
      return response("ConfigureSessionResponse", jmsMessageId, id, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "errorCode", errorCode);
   }

   public static ComponentResponse storeSessionCertificateResponse(String jmsMessageId, String serverDn,
         String dnsName, String poolDn, String ipAddress, String ip6Address, boolean success) {
      return response("StoreSessionCertificateResponse", jmsMessageId, null, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "success", success);
   }

   public static ComponentResponse listApplicationsResponse(String jmsMessageId, String serverDn, String dnsName,
         String poolDn, String ipAddress, String ip6Address, List<?> applications, Map<String, ?> icons) {
      return response("ListApplicationsResponse", jmsMessageId, null, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "applications", applications,
            "icons", icons == null ? null : icons.values()); // each icon carries its hash; a hash is no element name
   }

   public static ComponentResponse verifyApplicationsResponse(String jmsMessageId, String serverDn,
         String dnsName, String poolDn, String ipAddress, String ip6Address, List<?> applications,
         List<String> applicationExecutables) {
      return response("VerifyApplicationsResponse", jmsMessageId, null, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "applications", applications,
            "applicationExecutables", applicationExecutables);
   }

   public static ComponentResponse getIconsResponse(String jmsMessageId, String serverDn, String dnsName,
         String poolDn, String ipAddress, String ip6Address, List<?> icons, Object errorMessage) {
      return response("GetIconsResponse", jmsMessageId, null, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "icons", icons, "errorMessage", errorMessage);
   }

   public static ComponentResponse getIconsForFileResponse(String jmsMessageId, String serverDn, String dnsName,
         String poolDn, String ipAddress, String ip6Address, List<?> icons, Object errorMessage) {
      return response("GetIconsForFileResponse", jmsMessageId, null, serverDn, dnsName, poolDn,
            "ipAddress", ipAddress, "ip6Address", ip6Address, "icons", icons, "errorMessage", errorMessage);
   }

   // ---- notifications ----

   private static ComponentResponse sessionMessage(String root, String ipAddress, String ip6Address,
         String poolDn, Session session, List<Session> sessions, String agentType, Object... more) {
      return build(root, concat(new Object[] { "ipAddress", ipAddress, "ip6Address", ip6Address, "poolDn", poolDn,
            "session", session, "sessions", sessions, "agentType", agentType }, more));
   }

   public static ComponentResponse sessionConnectedMessage(String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions, String agentType, String sviState, Object useSVI) {
      return sessionMessage("SessionConnectedMessage", ipAddress, ip6Address, poolDn, session, sessions,
            agentType, "sviState", sviState, "useSVI", useSVI);
   }

   public static ComponentResponse sessionDisconnectedMessage(String ipAddress, String ip6Address,
         String poolDn, Session session, List<Session> sessions, String agentType) {
      return sessionMessage("SessionDisconnectedMessage", ipAddress, ip6Address, poolDn, session, sessions, agentType);
   }

   public static ComponentResponse sessionEndedMessage(String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions, String agentType) {
      return sessionMessage("SessionEndedMessage", ipAddress, ip6Address, poolDn, session, sessions, agentType);
   }

   public static ComponentResponse sessionExpiredMessage(String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions, String agentType) {
      return sessionMessage("SessionExpiredMessage", ipAddress, ip6Address, poolDn, session, sessions, agentType);
   }

   public static ComponentResponse sessionPendingMessage(String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions, String agentType) {
      return sessionMessage("SessionPendingMessage", ipAddress, ip6Address, poolDn, session, sessions, agentType);
   }

   public static ComponentResponse sessionLockedMessage(String ipAddress, String ip6Address, String poolDn,
         Session session, List<Session> sessions, String agentType, String lockId) {
      return sessionMessage("SessionLockedMessage", ipAddress, ip6Address, poolDn, session, sessions,
            agentType, "lockId", lockId);
   }

   public static ComponentResponse collaborationStateChangeMessage(String ipAddress, String ip6Address,
         String poolDn, Session session, Object shadowSessionConnectedCount, String ownerFullName,
         String agentType, Object sessionId, Object shadowSessionId, String shadowSessionConnectCount,
         Object allowedUserSids) {
      return sessionMessage("CollaborationStateChangeMessage", ipAddress, ip6Address, poolDn, session, null,
            agentType, "shadowSessionConnectedCount", shadowSessionConnectedCount, "ownerFullName", ownerFullName,
            "sessionId", sessionId, "shadowSessionId", shadowSessionId,
            "shadowSessionConnectCount", shadowSessionConnectCount, "allowedUserSids", allowedUserSids);
   }

   public static ComponentResponse lookupAccountInfoMessage(String type, String serverDn, String dnsName,
         String poolDn, String ipAddress, String ip6Address, String agentType, Session session, String msgId,
         Object sessionId, String timeout, String account) {
      return build("LookupAccountInfoMessage", "type", type, "serverDn", serverDn, "dnsName", dnsName,
            "poolDn", poolDn, "ipAddress", ipAddress, "ip6Address", ip6Address, "agentType", agentType,
            "session", session, "msgId", msgId, "sessionId", sessionId, "timeout", timeout, "account", account);
   }

   public static ComponentResponse effectiveLoadMessage(String ipAddress, String ip6Address, String poolDn,
         String agentType, String loadIndex) {
      return build("EffectiveLoadMessage", "ipAddress", ipAddress, "ip6Address", ip6Address, "poolDn", poolDn,
            "agentType", agentType, "loadIndex", loadIndex);
   }

   public static ComponentResponse shutdownMessage(String ipAddress, String ip6Address, String poolDn,
         String agentType) {
      return build("ShutdownMessage", "ipAddress", ipAddress, "ip6Address", ip6Address, "poolDn", poolDn,
            "agentType", agentType);
   }

   public static ComponentResponse startupMessage(String ipAddress, String ip6Address, String poolDn,
         String msMode, String disconnectTimeout, String brokerPublicKey, String brokers, String agentType,
         String sviState, Object useSVI, boolean multiSession, Object remoteConfig) {
      return build("StartupMessage", "ipAddress", ipAddress, "ip6Address", ip6Address, "poolDn", poolDn,
            "msMode", msMode, "disconnectTimeout", disconnectTimeout, "brokerPublicKey", brokerPublicKey,
            "brokers", brokers, "agentType", agentType, "sviState", sviState, "useSVI", useSVI,
            "multiSession", multiSession, "remoteConfig", remoteConfig);
   }

   public static ComponentResponse reconfigureDoneMessage(String ipAddress, String ip6Address, String poolDn,
         String msMode, String disconnectTimeout, String brokerPublicKey, String brokers, String agentType,
         Object remoteConfig) {
      return build("ReconfigureDoneMessage", "ipAddress", ipAddress, "ip6Address", ip6Address, "poolDn", poolDn,
            "msMode", msMode, "disconnectTimeout", disconnectTimeout, "brokerPublicKey", brokerPublicKey,
            "brokers", brokers, "agentType", agentType, "remoteConfig", remoteConfig);
   }

   public static StringBuilder asynchronousNotificationMessageText(String serverDn, String dnsName,
         String poolDn, String ipAddress, String ip6Address, long startTime, Map<String, Integer> protocols,
         Object domain, List<Session> sessions, String agentType, Object maxSessions,
         boolean terminalServicesSupported, Object agentBuildVersion, Object agentBuildNum, Object platform,
         Object osVersionMajor, Object osVersionMinor, int loadIndex, Object lbPreference, Object errorCode,
         StringBuilder additionalXml) {
      return new StringBuilder(xml("AsynchronousNotification", "serverDn", serverDn, "dnsName", dnsName,
            "poolDn", poolDn, "ipAddress", ipAddress, "ip6Address", ip6Address, "startTime", startTime,
            "protocols", protocols, "domain", domain, "sessions", sessions, "agentType", agentType,
            "maxSessions", maxSessions, "terminalServicesSupported", terminalServicesSupported,
            "agentBuildVersion", agentBuildVersion, "agentBuildNum", agentBuildNum, "platform", platform,
            "osVersionMajor", osVersionMajor, "osVersionMinor", osVersionMinor, "loadIndex", loadIndex,
            "lbPreference", lbPreference, "errorCode", errorCode,
            "additional", raw(additionalXml)));
   }

   public static ComponentResponse asynchronousNotificationMessage(String poolDn, String ipAddress,
         String ip6Address, String agentType, String notificationText) {
      return build("AsynchronousNotificationMessage", "poolDn", poolDn, "ipAddress", ipAddress,
            "ip6Address", ip6Address, "agentType", agentType, "notification", raw(notificationText));
   }
}

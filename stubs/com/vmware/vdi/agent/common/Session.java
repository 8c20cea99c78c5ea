// Stand-in for the maker's agent common library: the record of a user session the agent keeps, with its state and times.
package com.vmware.vdi.agent.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/*
 * State: a new session is "ConnectPending" until a client connects ("Connected");
 * it is "Disconnected" when the client goes. Times are in seconds since the epoch.
 * The password and PIN are kept as the request carried them (see SecurityManager).
 */
public class Session {
   private static final String STATE_PENDING = "ConnectPending";
   private static final String STATE_CONNECTED = "Connected";
   private static final String STATE_DISCONNECTED = "Disconnected";

   private static final AtomicLong nextSessionId = new AtomicLong(1);

   public String context;
   public String userName;
   public String password;
   public String smartCardPIN;
   public String applicationId;
   public String applicationExecutable;
   public String applicationArguments;

   private final String sessionId = Long.toString(nextSessionId.getAndIncrement());
   private final String guid = UUID.randomUUID().toString();
   private String previousGuid;
   private String userDn;
   private String domainName;
   private Protocol protocol;
   private SessionType sessionType;
   private String hostPodId;
   private boolean preLaunch;
   private String loggedinAsUser;
   private String loggedinAsDomain;
   private String clientUserName;
   private String clientIpAddress;
   private String clientVersion;
   private Map<String, String> certData;
   private long sessionTtl;

   private String state = STATE_PENDING;
   private boolean empty;
   private long startTime = now();
   private long firstConnectTime;
   private long connectTime;
   private long disconnectTime;
   private long logoffTime;

   private String shadowSessionId;
   private String shadowSessionConnectedCount = "0";
   private String shadowSessionAllowedUserSids = "";
   private String shadowSessionConnectedUserSids = "";
   private final List<String> appIdHistory = new ArrayList<String>();

   /*
    * A session the broker starts. The smart card reader, connection, location, server,
    * port, endpoint, gateway and tunnel values are not kept: nothing reads them.
    */
   public Session(String context, String userDn, String userName, String password, String smartCardPIN,
         String smartCardReader, String domainName, String connectionId, String locationId, String serverDn,
         Protocol protocol, SessionType sessionType, int protocolPort, String brokeringEndpointId,
         String securityGatewayId, String tunnel, String applicationId, String applicationExecutable,
         String applicationArguments, String hostPodId, boolean preLaunch) {
      this.context = context;
      this.userDn = userDn;
      this.userName = userName;
      this.password = password;
      this.smartCardPIN = smartCardPIN;
      this.domainName = domainName;
      this.protocol = protocol;
      this.sessionType = sessionType;
      this.applicationId = applicationId;
      this.applicationExecutable = applicationExecutable;
      this.applicationArguments = applicationArguments;
      this.hostPodId = hostPodId;
      this.preLaunch = preLaunch;
      this.loggedinAsUser = userName;
      this.loggedinAsDomain = domainName;
   }

   /* A session the agent makes itself (console login). */
   public Session(String context, String userDn, String userName, String domainName, String connectionId,
         String locationId, String serverDn, Protocol protocol, SessionType sessionType, int extendedTimeout,
         String timeout, String clientId, Map<String, String> tunnelProtocolParams, String tunnel) {
      this(context, userDn, userName, null, null, null, domainName, connectionId, locationId, serverDn,
            protocol, sessionType, 0, null, null, tunnel, null, null, null, null, false);
   }

   private static long now() {
      return System.currentTimeMillis() / 1000;
   }

   public synchronized String getState() {
      return state;
   }

   public synchronized void setStatePending() {
      state = STATE_PENDING;
   }

   public synchronized void setStateConnected() {
      state = STATE_CONNECTED;
      connectTime = now();
   }

   public synchronized void setStateDisconnected() {
      state = STATE_DISCONNECTED;
      disconnectTime = now();
   }

   /* Whether an application session shows no application window. */
   public synchronized void setStateEmpty(boolean empty) {
      this.empty = empty;
   }

   public synchronized boolean isSessionEmpty() {
      return empty;
   }

   public String getSessionID() {
      return sessionId;
   }

   public String getGuid() {
      return guid;
   }

   public void setPreviousGuid(String previousGuid) {
      this.previousGuid = previousGuid;
   }

   public String getUsername() {
      return userName;
   }

   public void setUsername(String userName) {
      this.userName = userName;
   }

   public String getDomainName() {
      return domainName;
   }

   public void setDomainName(String domainName) {
      this.domainName = domainName;
   }

   public String getUserDN() {
      return userDn;
   }

   /* The user's SID, the value of the user DN's first part ("cn=<SID>,..."); null when the DN has none. */
   public String getUserSID() {
      if (userDn == null) {
         return null;
      }
      int start = userDn.indexOf('=');
      if (start < 0) {
         return null;
      }
      int end = userDn.indexOf(',', start);
      return end < 0 ? userDn.substring(start + 1) : userDn.substring(start + 1, end);
   }

   public String getLoggedinAsUser() {
      return loggedinAsUser;
   }

   public void setLoggedinAsUser(String loggedinAsUser) {
      this.loggedinAsUser = loggedinAsUser;
   }

   public String getLoggedinAsDomain() {
      return loggedinAsDomain;
   }

   public void setLoggedinAsDomain(String loggedinAsDomain) {
      this.loggedinAsDomain = loggedinAsDomain;
   }

   /* The protocol's name, as Protocol.toString() gives it. */
   public String getSessionProtocol() {
      return protocol == null ? null : protocol.toString();
   }

   public SessionType getSessionType() {
      return sessionType;
   }

   public boolean isAppSession() {
      return sessionType == SessionType.APPLICATION;
   }

   public String getHostPodId() {
      return hostPodId;
   }

   public boolean isPreLaunchSession() {
      return preLaunch;
   }

   public void setPreLaunchSession(boolean preLaunch) {
      this.preLaunch = preLaunch;
   }

   public void setClientInfo(String clientUserName, String clientIpAddress, String clientVersion) {
      this.clientUserName = clientUserName;
      this.clientIpAddress = clientIpAddress;
      this.clientVersion = clientVersion;
   }

   public Map<String, String> getCertData() {
      return certData;
   }

   public void setCertData(Map<String, String> certData) {
      this.certData = certData;
   }

   public long getSessionTtl() {
      return sessionTtl;
   }

   public void setSessionTtl(long sessionTtl) {
      this.sessionTtl = sessionTtl;
   }

   public long getStartTime() {
      return startTime;
   }

   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   public long getFirstConnectTime() {
      return firstConnectTime;
   }

   public void setFirstConnectTime(long firstConnectTime) {
      this.firstConnectTime = firstConnectTime;
   }

   public long getConnectTime() {
      return connectTime;
   }

   public long getDisconnectTime() {
      return disconnectTime;
   }

   public void setLogoffTime() {
      logoffTime = now();
   }

   public synchronized void addAppIdToHistory(String appId) {
      appIdHistory.add(appId);
   }

   public String getShadowSessionId() {
      return shadowSessionId;
   }

   public void setShadowSessionId(String shadowSessionId) {
      this.shadowSessionId = shadowSessionId;
   }

   public String getShadowSessionConnectedCount() {
      return shadowSessionConnectedCount;
   }

   public void setShadowSessionConnectedCount(String count) {
      this.shadowSessionConnectedCount = count;
   }

   public String getShadowSessionAllowedUserSids() {
      return shadowSessionAllowedUserSids;
   }

   public void setShadowSessionAllowedUserSids(String sids) {
      this.shadowSessionAllowedUserSids = sids;
   }

   public String getShadowSessionConnectedUserSids() {
      return shadowSessionConnectedUserSids;
   }

   public void setShadowSessionConnectedUserSids(String sids) {
      this.shadowSessionConnectedUserSids = sids;
   }

   /* The collaboration ended: no shadow session is left. */
   public void clearShadowSessionInfo() {
      shadowSessionId = null;
      shadowSessionConnectedCount = "0";
      shadowSessionAllowedUserSids = "";
      shadowSessionConnectedUserSids = "";
   }

   /* A one-line description for the log (no credentials). */
   public String getSessionInfo() {
      return "sessionId=" + sessionId + ", guid=" + guid + ", user=" + userName + ", domain=" + domainName
            + ", type=" + sessionType + ", protocol=" + protocol + ", state=" + getState()
            + ", startTime=" + startTime + ", connectTime=" + connectTime
            + ", disconnectTime=" + disconnectTime + ", logoffTime=" + logoffTime
            + ", previousGuid=" + previousGuid + ", client=" + clientUserName + "@" + clientIpAddress
            + " (" + clientVersion + "), applications=" + appIdHistory;
   }

   @Override
   public String toString() {
      return getSessionInfo();
   }
}

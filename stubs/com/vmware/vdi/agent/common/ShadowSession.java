// Stand-in for the maker's agent common library: a collaborator's shadow session on a user's primary session.
package com.vmware.vdi.agent.common;

public class ShadowSession {
   public enum State {
      PENDING,
      CONNECTED,
      DISCONNECTED
   }

   private final Session primarySession;
   private final String shadowSessionId;
   private final String userSid;
   private final String userName;
   private final String account;
   private final String email;
   private volatile State state;
   private volatile String vAuthToken;
   private volatile String oldvAuthToken;
   private final String serverToken;
   private volatile long connectionId = -1;
   private volatile long connectCnt;
   private volatile boolean allowInput;

   public ShadowSession(Session primarySession, String shadowSessionId, String userSid, String userName,
         String account, String email, State state, String vAuthToken, String serverToken) {
      this.primarySession = primarySession;
      this.shadowSessionId = shadowSessionId;
      this.userSid = userSid;
      this.userName = userName;
      this.account = account;
      this.email = email;
      this.state = state;
      this.vAuthToken = vAuthToken;
      this.serverToken = serverToken;
   }

   public State getState() {
      return state;
   }

   public void setState(State state) {
      this.state = state;
   }

   public String getUserSid() {
      return userSid;
   }

   public String getUserName() {
      return userName;
   }

   /* The blast authentication token the collaborator's client connects with. */
   public String getvAuthToken() {
      return vAuthToken;
   }

   public String getVAuthToken() {
      return vAuthToken;
   }

   public void setvAuthToken(String vAuthToken) {
      this.vAuthToken = vAuthToken;
   }

   /* The token revoked before the current one. */
   public String getOldvAuthToken() {
      return oldvAuthToken;
   }

   public void setOldvAuthToken(String oldvAuthToken) {
      this.oldvAuthToken = oldvAuthToken;
   }

   public String getServerToken() {
      return serverToken;
   }

   /* The blast connection id, -1 while not connected. */
   public long getConnectionId() {
      return connectionId;
   }

   public void setConnectionId(long connectionId) {
      this.connectionId = connectionId;
   }

   /* The number of this shadow session among all the agent made. */
   public long getConnectCnt() {
      return connectCnt;
   }

   public void setConnectCnt(long connectCnt) {
      this.connectCnt = connectCnt;
   }

   public boolean getAllowInput() {
      return allowInput;
   }

   public void setAllowInput(boolean allowInput) {
      this.allowInput = allowInput;
   }

   @Override
   public String toString() {
      return "[shadowSessionId=" + shadowSessionId + ", primary=" + primarySession.getSessionID()
            + ", user=" + userName + ", account=" + account + ", email=" + email + ", state=" + state
            + ", connectionId=" + connectionId + ", allowInput=" + allowInput + "]";
   }
}

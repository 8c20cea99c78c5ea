// Stand-in for the broker message library: the broker reconfigures the agent (an empty serverDn unregisters it); values come as text.
package com.vmware.vdi.agent.common.message;

public class ReconfigureRequest extends BrokerAgentRequest {
   public String serverDn;
   public String newPoolDn;
   public String brokers;
   public String brokerPublicKey;
   public String msMode;
   public String asyncSessionSeconds;
   public String disconnectTimeout;
   public String emptySessionTimeout;
   public String emptySessionLogoff;
   public String preLaunchSessionTimeout;
   public String maxSessions;
   public String clientCipherSuites;
   public String namedGrps;
   public String thumbprintAlgos;
   public String clientSigSchemes;
   public String certSigAlgo;
   public String preferredThumbprintAlgo;
   public String clientProtocols;
   public String noManagedCert;
   public String poolDisplayName;
   public String eSURL;
   public String productUsageSharingEnabled;
   public String demConfigPath;
   public String idleTimeout;
   public CommonLBSettings lbs;
   public int changeThreshold = -1;
}

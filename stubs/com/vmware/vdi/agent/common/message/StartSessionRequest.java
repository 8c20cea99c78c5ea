// Stand-in for the broker message library: the broker starts (or reconnects) a user's session.
package com.vmware.vdi.agent.common.message;

import com.vmware.vdi.agent.common.SessionType;

import java.util.HashMap;
import java.util.Map;

public class StartSessionRequest extends BrokerAgentRequest {
   public String ndcContext;
   public String userName;
   public String userDn;
   public String userPassword;
   public String smartCardPin;
   public String smartCardReader;
   public String connectionId;
   public String locationId;
   public SessionType sessionType;
   public String brokeringEndpointId;
   public String securityGatewayId;
   public String applicationId;
   public String applicationExecutable;
   public String applicationArguments;
   public String hostPodId;
   public boolean isPreLaunch;
   public long sessionTtl;
   public int requestTtl;
   public int externalPort;
   public boolean enableCollaboration;
   public Map<String, String> clientInfo = new HashMap<>();
   public Map<String, String> policies = new HashMap<>();
   private Map<String, String> certSsoData;

   public Map<String, String> getCertSsoData() {
      return certSsoData;
   }
}

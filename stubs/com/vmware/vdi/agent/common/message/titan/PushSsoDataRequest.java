// Stand-in for the broker message library: the cloud pushes (UPDATE) or removes (REMOVE) the SSO root CA of each domain.
package com.vmware.vdi.agent.common.message.titan;

import com.vmware.vdi.agent.common.message.BrokerAgentRequest;

import java.util.List;

public class PushSsoDataRequest extends BrokerAgentRequest {
   public String eventType;
   public List<SsoData> ssoData;
   private SsoData matched;

   public static class SsoData {
      public String domain;
      public String caIdentity;
      public String rootCA;
   }

   public boolean getMatchSsoData(String domain) {
      matched = null;
      if (ssoData != null) {
         for (SsoData data : ssoData) {
            if (data.domain != null && data.domain.equalsIgnoreCase(domain)) {
               matched = data;
               break;
            }
         }
      }
      return matched != null;
   }

   public String getMatchedRootCA() {
      return matched == null ? null : matched.rootCA;
   }

   public String getMatchedCAIdentity() {
      return matched == null ? null : matched.caIdentity;
   }
}

// Stand-in for the broker message library: the broker pushes load balance settings.
package com.vmware.vdi.agent.common.message;

public class PushLBSettings extends BrokerAgentRequest {
   public CommonLBSettings lbs;
}

// Stand-in for the broker message library: a helpdesk request with its parameters (SESSIONID, ...).
package com.vmware.vdi.agent.common.message;

import java.util.HashMap;
import java.util.Map;

public class HelpdeskRequest extends BrokerAgentRequest {
   public Map<String, String> params = new HashMap<>();
}

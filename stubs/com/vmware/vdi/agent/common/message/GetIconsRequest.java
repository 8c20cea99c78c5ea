// Stand-in for the broker message library: the broker asks for application icons by hash.
package com.vmware.vdi.agent.common.message;

import java.util.List;

public class GetIconsRequest extends BrokerAgentRequest {
   public List<String> iconHashes;
}

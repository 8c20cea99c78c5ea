// Stand-in for the broker message library: the broker asks for the icons of a file.
package com.vmware.vdi.agent.common.message;

public class GetIconsForFileRequest extends BrokerAgentRequest {
   public String path;
}

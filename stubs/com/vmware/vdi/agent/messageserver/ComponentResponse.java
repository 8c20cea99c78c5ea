// Stand-in for the broker message library: a message the agent sends to the broker (response, notification or event), holding its XML text.
package com.vmware.vdi.agent.messageserver;

public class ComponentResponse {
   private final String xml;

   public ComponentResponse(String xml) {
      this.xml = xml;
   }

   public String getXml() {
      return xml;
   }

   @Override
   public String toString() {
      return xml;
   }
}

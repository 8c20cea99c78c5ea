// Stand-in for the maker's agent common library: JsonUtils reads fields of a Jackson tree.
package com.vmware.vdi.agent.common;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonUtils {

   /** The text of the field, or null when the node has no such field or it is null. */
   public static String getText(JsonNode node, String fieldName) {
      JsonNode field = (node == null) ? null : node.get(fieldName);
      if (field == null || field.isNull()) {
         return null;
      }
      return field.asText();
   }
}

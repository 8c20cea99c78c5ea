// Stand-in for the maker's agent common library: the registered machine, written as the machine config file (JSON).
package com.vmware.vdi.agent.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class Machine {
   private static final ObjectMapper MAPPER = new ObjectMapper();

   private final Map<String, Object> values = new LinkedHashMap<String, Object>();

   public Machine(String name, String serverDn, String identity, String privateKey, String publicKey,
         String serverPoolDn, String brokerPublicKey, String msMode, int asyncSessionSeconds) {
      values.put("name", name);
      values.put("serverDn", serverDn);
      values.put("identity", identity);
      values.put("privateKey", privateKey);
      values.put("publicKey", publicKey);
      values.put("serverPoolDn", serverPoolDn);
      values.put("brokerPublicKey", brokerPublicKey);
      values.put("msMode", msMode);
      values.put("asyncSessionSeconds", asyncSessionSeconds);
   }

   /** The brokers, separated by spaces. */
   public void setBrokers(String brokers) {
      values.put("brokers", brokers);
   }

   /** One JSON object, a member per value (a null value is left out). */
   public String toGson() {
      Map<String, Object> set = new LinkedHashMap<String, Object>();
      for (Map.Entry<String, Object> e : values.entrySet()) {
         if (e.getValue() != null) {
            set.put(e.getKey(), e.getValue());
         }
      }
      try {
         return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(set);
      } catch (JsonProcessingException e) {
         throw new IllegalStateException("Failed to write machine " + values.get("name"), e);
      }
   }
}

// Stand-in for the maker's agent common library: the Blast server token handed to the client, as JSON text.
package com.vmware.vdi.agent.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * toString() gives {"authToken":...,"thumbprint":...,"thumbprint256":...,"thumbprint384":...,"thumbprint512":...}
 * with the values set (a value not set is left out).
 */
public class BlastProtocolToken {
   private static final ObjectMapper mapper = new ObjectMapper();

   private final Map<String, String> values = new LinkedHashMap<String, String>();

   public void setAuthToken(String authToken) {
      put("authToken", authToken);
   }

   public void setThumbprint(String thumbprint) {
      put("thumbprint", thumbprint);
   }

   public void setThumbprint256(String thumbprint) {
      put("thumbprint256", thumbprint);
   }

   public void setThumbprint384(String thumbprint) {
      put("thumbprint384", thumbprint);
   }

   public void setThumbprint512(String thumbprint) {
      put("thumbprint512", thumbprint);
   }

   private void put(String key, String value) {
      if (value == null) {
         values.remove(key);
      } else {
         values.put(key, value);
      }
   }

   @Override
   public String toString() {
      try {
         return mapper.writeValueAsString(values);
      } catch (JsonProcessingException e) {
         throw new IllegalStateException(e);
      }
   }
}

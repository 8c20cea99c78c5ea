// Stand-in for the broker message library: the base of every broker request (AgentMessageFactory and AgentMqttMessageFactory fill its public fields).
package com.vmware.vdi.agent.common.message;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class BrokerAgentRequest {
   public String jmsMessageId;
   public String id;
   public boolean isMqttRequest;

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (Field f : getClass().getFields()) {
         if (Modifier.isStatic(f.getModifiers())) {
            continue;
         }
         Object value;
         try {
            value = f.get(this);
         } catch (IllegalAccessException e) {
            continue;
         }
         if (value != null && f.getName().toLowerCase().matches(".*(password|pin)")) {
            value = "******";
         }
         sb.append(sb.length() == 0 ? "" : ", ").append(f.getName()).append(": ").append(value);
      }
      return getClass().getSimpleName() + " { " + sb + " }";
   }
}

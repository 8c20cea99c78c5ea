package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.common.Machine;
import com.vmware.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/*
 * The machine id of a managed agent: "key=value;key=value;..." with the keys
 * serverDn, serverPoolDn, identity, agentPrivateKey, agentPublicKey, brokers,
 * brokerPublicKey, msMode and asyncSessionSeconds.
 */
public class ManagedAgentManager {
   private static Logger log = Logger.getLogger(ManagedAgentManager.class);
   private static final int DEFAULT_ASYNC_SESSION_SECONDS = 150;

   public static Map<String, String> extractMachineId(String machineId) {
      Map<String, String> configMap = new HashMap<String, String>();
      for (String item : machineId.split(";")) {
         int i = item.indexOf('=');
         if (i <= 0) {
            continue;
         }
         configMap.put(item.substring(0, i).trim(), item.substring(i + 1).trim());
      }
      return configMap;
   }

   /* True when the machine id changes a value the broker connection uses. */
   public static boolean needUpdateConfig(StandaloneAgentConfig config, Map<String, String> newConfigMap) {
      return changed("serverDn", config.getServerDn(), newConfigMap)
            || changed("serverPoolDn", config.getServerPoolDn(), newConfigMap)
            || changed("identity", config.getIdentity().toString(), newConfigMap)
            || changed("agentPrivateKey", config.getPrivateKeyAsString(), newConfigMap)
            || changed("brokers", config.getBrokersAsString(), newConfigMap)
            || changed("brokerPublicKey", config.getBrokerPublicKeyAsString(), newConfigMap)
            || !StringUtils.equalsIgnoreCase(StringUtils.defaultString(newConfigMap.get("msMode")),
                  config.getMsMode().toString())
            || changed("asyncSessionSeconds", String.valueOf(config.getAsyncSessionSeconds()), Map.of("asyncSessionSeconds",
                  String.valueOf(NumberUtils.toInt(newConfigMap.get("asyncSessionSeconds"), DEFAULT_ASYNC_SESSION_SECONDS))));
   }

   private static boolean changed(String key, String current, Map<String, String> newConfigMap) {
      if (StringUtils.defaultString(current).equals(StringUtils.defaultString(newConfigMap.get(key)))) {
         return false;
      }
      log.info("Machine id changes " + key);
      return true;
   }

   public static Machine createMachine(String name, Map<String, String> configMap) {
      int asyncSessionSeconds = DEFAULT_ASYNC_SESSION_SECONDS;
      try {
         asyncSessionSeconds = Integer.parseInt(configMap.get("asyncSessionSeconds"));
      } catch (NumberFormatException e) {
         log.warn("Invalid asyncSessionSeconds in machine id, use " + asyncSessionSeconds);
      }
      Machine machine = new Machine(name, configMap.get("serverDn"), configMap.get("identity"),
            configMap.get("agentPrivateKey"), configMap.get("agentPublicKey"), configMap.get("serverPoolDn"),
            configMap.get("brokerPublicKey"), configMap.get("msMode"), asyncSessionSeconds);
      machine.setBrokers(configMap.get("brokers"));
      return machine;
   }
}

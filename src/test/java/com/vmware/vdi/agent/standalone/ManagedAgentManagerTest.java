package com.vmware.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagedAgentManagerTest {
   private static final String MACHINE_ID = "serverDn=cn=vm1,ou=Servers;serverPoolDn=cn=pool1; identity=id1;"
         + "agentPrivateKey=priv1;agentPublicKey=pub1;brokers=b1 b2;brokerPublicKey=bpk1;msMode=on;"
         + "asyncSessionSeconds=90;junk;";

   @TempDir
   Path dir;

   @Test
   void extractMachineIdSplitsAtFirstEqualsAndSkipsJunk() {
      Map<String, String> map = ManagedAgentManager.extractMachineId(MACHINE_ID);
      assertEquals("cn=vm1,ou=Servers", map.get("serverDn"));
      assertEquals("id1", map.get("identity"));
      assertEquals("b1 b2", map.get("brokers"));
      assertEquals(9, map.size());
   }

   private StandaloneAgentConfig managedConfig() throws Exception {
      Path settings = dir.resolve("agent.conf");
      Files.writeString(settings, "Managed=true\nMachineConfigFile=" + dir.resolve("machine.cfg"));
      StandaloneAgentConfig config = new StandaloneAgentConfig();
      config.configure(settings.toString());
      assertTrue(config.load());
      return config;
   }

   /* As StandaloneAgent.UpdateMachineId: decide, write the machine, reload, decide again */
   @Test
   void machineIdWrittenAndReadBackNeedsNoFurtherUpdate() throws Exception {
      StandaloneAgentConfig config = managedConfig();

      Map<String, String> map = ManagedAgentManager.extractMachineId(MACHINE_ID);
      assertTrue(ManagedAgentManager.needUpdateConfig(config, map));
      config.updateMachineConfigfile(ManagedAgentManager.createMachine(config.getName(), map).toGson());
      assertTrue(config.load_machine_conf());
      assertEquals("priv1", config.getPrivateKeyAsString());
      assertEquals(90, config.getAsyncSessionSeconds());
      assertFalse(ManagedAgentManager.needUpdateConfig(config, map));

      map.put("brokers", "b3");
      assertTrue(ManagedAgentManager.needUpdateConfig(config, map));
   }

   /* Without asyncSessionSeconds the machine takes the default, and that is no change either */
   @Test
   void machineIdWithoutAsyncSessionSecondsNeedsNoFurtherUpdate() throws Exception {
      StandaloneAgentConfig config = managedConfig();

      Map<String, String> map = ManagedAgentManager.extractMachineId(MACHINE_ID.replace("asyncSessionSeconds=90;", ""));
      config.updateMachineConfigfile(ManagedAgentManager.createMachine(config.getName(), map).toGson());
      assertTrue(config.load_machine_conf());
      assertEquals(150, config.getAsyncSessionSeconds());
      assertFalse(ManagedAgentManager.needUpdateConfig(config, map));
   }
}

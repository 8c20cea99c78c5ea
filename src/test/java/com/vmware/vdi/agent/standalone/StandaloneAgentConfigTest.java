package com.vmware.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.*;

import com.vmware.vdi.agent.common.Machine;
import com.vmware.vdi.agent.standalone.utility.Utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandaloneAgentConfigTest {
   @TempDir
   Path dir;

   /* A settings file pointing its paths at the temp dir, then extra Key=Value lines */
   private StandaloneAgentConfig load(String... lines) throws Exception {
      Path file = dir.resolve("viewagent-custom.conf");
      Files.writeString(file, "MachineConfigFile=" + dir.resolve("machine.cfg") + "\nJmsKeystoreDirectory="
            + dir.resolve("jms") + "\n" + String.join("\n", lines));
      StandaloneAgentConfig config = new StandaloneAgentConfig();
      config.configure(file.toString());
      assertTrue(config.load());
      return config;
   }

   private void register() {
      Machine machine = new Machine("vm1", "cn=vm1", "id1", "priv1", "pub1", "cn=pool1", "bpk1", "ENHANCED", 90);
      machine.setBrokers("b1 b2");
      assertTrue(Utils.writeTextFile(dir.resolve("machine.cfg"), machine.toGson()));
   }

   @Test
   void settingsFileGivesValuesAndDefaults() throws Exception {
      StandaloneAgentConfig config = load("# Subnet=1.2.3.0/24", "subnet = 10.0.0.0/8", "IPCENABLED=false",
            "SingletonMode=false", "EmptySessionTimeout=oops");
      assertEquals("10.0.0.0/8", config.getSubnet());
      assertFalse(config.isIPCEnabled());
      assertEquals(0, config.getEmptySessionTimeout());
      assertEquals(50, config.getMaxSessions());
      assertEquals(StandaloneAgentConfig.MsMode.OFF, config.getMsMode());
   }

   @Test
   void registrationMachineConfigComesBeforeSettings() throws Exception {
      register();
      StandaloneAgentConfig config = load("Brokers=settings-broker", "AsyncSessionSeconds=30");
      assertEquals("vm1", config.getName());
      assertEquals("cn=vm1", config.getServerDn());
      assertEquals("id1", config.getIdentity());
      assertEquals("priv1", config.getPrivateKeyAsString());
      assertEquals("b1 b2", config.getBrokersAsString());
      assertEquals(StandaloneAgentConfig.MsMode.ENHANCED, config.getMsMode());
      assertEquals(90, config.getAsyncSessionSeconds());
   }

   @Test
   void reconfigureIsSavedAndReadBack() throws Exception {
      register();
      StandaloneAgentConfig config = load("MaxSessions=7");
      assertTrue(config.reconfigure(null, null, null, null, "b3", "10", null, null, null, "3",
            null, null, null, null, null, null, null, null));
      assertFalse(config.reconfigure("90", null, null, null, "b3", "10", null, null, null, "3",
            null, null, null, null, null, null, null, null));
      config.syncDisconnectTimeoutToFile("0");

      StandaloneAgentConfig reloaded = load("MaxSessions=7");
      assertEquals("b3", reloaded.getBrokersAsString());
      assertEquals("0", reloaded.getDisconnectTimeout());
      assertEquals(3, reloaded.getMaxSessions());
      assertEquals("cn=vm1", reloaded.getServerDn());
   }

   @Test
   void loadFailsWithoutSettingsFileOrWithBrokenMachineConfig() throws Exception {
      StandaloneAgentConfig config = new StandaloneAgentConfig();
      config.configure(dir.resolve("missing.conf").toString());
      assertFalse(config.load());

      Files.writeString(dir.resolve("machine.cfg"), "not json");
      Path file = dir.resolve("agent.conf");
      Files.writeString(file, "MachineConfigFile=" + dir.resolve("machine.cfg"));
      config.configure(file.toString());
      assertFalse(config.load());
   }
}

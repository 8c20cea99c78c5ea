package com.vmware.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.sdk.Entry;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BrokerDirectory;

/*
 * Registration (-r) run as its users run it, a java process, against the broker's directory
 * stand-in (with its KDC) in this JVM. The ports are the agent's fixed ones: LDAP 389
 * (UnmanagedAgentManager) and Kerberos 88 (the kdc line it writes, with no port), and with -k
 * it writes the fixed /etc/vmware/viewagent-krb.conf.
 */
class UnmanagedAgentManagerTest {
   private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
   private static BrokerDirectory directory;

   @TempDir
   Path dir;

   @BeforeAll
   static void startDirectory() throws Exception {
      Files.createDirectories(Paths.get("/etc/vmware"));
      directory = new BrokerDirectory(389, "stubs/standin/broker-seed.ldif", "VDI.INT");
   }

   @AfterAll
   static void stopDirectory() throws Exception {
      directory.stop();
   }

   /* registers vm1 from the working folder (the Kerberos form reads kdcAuthLogin.conf there); the exit code */
   private int register(String workDir, String password, String... more) throws Exception {
      List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"),
            StandaloneAgent.class.getName(), "-r", "-b", "localhost", "-u", "administrator", "-p", password,
            "-n", "vm1", "-v", "Debian 12", "-m", dir.resolve("machine.cfg").toString()));
      cmd.addAll(List.of(more));
      Process p = new ProcessBuilder(cmd).directory(Paths.get(workDir).toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("out").toFile()).start();
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      return p.exitValue();
   }

   /* the machine config as the agent reads it, and the machine's entry in the directory */
   private Entry assertRegistered() throws Exception {
      Path settings = dir.resolve("agent.conf");
      Files.writeString(settings, "MachineConfigFile=" + dir.resolve("machine.cfg"));
      StandaloneAgentConfig config = new StandaloneAgentConfig();
      config.configure(settings.toString());
      assertTrue(config.load());
      assertEquals("vm1", config.getName());
      assertEquals(StandaloneAgentConfig.MsMode.ENHANCED, config.getMsMode());
      Entry common = directory.server.getEntry("cn=common,ou=global,ou=properties," + BrokerDirectory.BASE_DN);
      assertEquals(common.getAttributeValue("pae-MsgSecPublicKey"), config.getBrokerPublicKeyAsString());

      Entry entry = directory.server.getEntry(config.getServerDn());
      assertEquals(config.getIdentity(), entry.getAttributeValue("pae-MsgSecIdentity"));
      KeyFactory rsa = KeyFactory.getInstance("RSA");
      BigInteger modulus = ((RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(
            Base64.getDecoder().decode(entry.getAttributeValue("pae-MsgSecPublicKey"))))).getModulus();
      assertEquals(modulus, ((RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(
            Base64.getDecoder().decode(config.getPrivateKeyAsString())))).getModulus());
      return entry;
   }

   @Test
   void ldapRegistrationWritesTheMachineConfig() throws Exception {
      assertEquals(0, register(dir.toString(), "Secret-123"), Files.readString(dir.resolve("out")));
      assertFalse(assertRegistered().hasAttributeValue("objectClass", "pae-RDSHost"));
   }

   @Test
   void kerberosRegistrationWritesTheMachineConfig() throws Exception {
      assertEquals(0, register("conf", "Secret-123", "-k", "localhost", "-d", "vdi.int", "--multi-session"),
            Files.readString(dir.resolve("out")));
      assertTrue(assertRegistered().hasAttributeValue("objectClass", "pae-RDSHost"));
   }

   @Test
   void wrongPasswordWritesNoFile() throws Exception {
      int entries = directory.server.countEntries();
      assertEquals(1, register(dir.toString(), "wrong"));
      assertEquals(1, register("conf", "wrong", "-k", "localhost", "-d", "vdi.int"));
      assertFalse(Files.exists(dir.resolve("machine.cfg")));
      assertEquals(entries, directory.server.countEntries());
   }
}

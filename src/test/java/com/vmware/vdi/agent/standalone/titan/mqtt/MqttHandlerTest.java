package com.vmware.vdi.agent.standalone.titan.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.vmware.vdi.agent.standalone.StandaloneAgent;
import com.vmware.vdi.agent.standalone.StandaloneAgentStartTest;
import com.vmware.vdi.agent.standalone.titan.DctHandler;

import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VmHub;

/*
 * The MQTT transport as a user runs it: the hub stand-in (in this JVM), Debian's mosquitto (.ci/run installs
 * it) with conf/mosquitto.conf on a free port, and the agent as a process with settings that name no broker.
 * The pairing spec, the stored pairing data, the MQTT key store and the agent update's folder and cron file are
 * fixed paths of the code under test.
 */
class MqttHandlerTest {
   private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
   private static final String CP = System.getProperty("java.class.path");
   private static final List<Path> FIXED = List.of(Paths.get("/opt/vmware/horizon/lcm-spec.json"),
         Paths.get("/etc/vmware/mqtt-config.txt"), Paths.get("/etc/vmware/jms/mqtt.agent"), Paths.get("/etc/cron.d/agent-update"));
   private static final Path UPDATE = Paths.get("/usr/lib/vmware/update");
   private static final Path AGENTDCT = Paths.get("/tmp/agentdct"); // a folder of the name the DCT used to work in

   @TempDir
   Path dir;
   private final List<Process> started = new ArrayList<>();
   private VmHub hub;
   private int port;

   @AfterEach
   void stop() throws Exception {
      for (Process p : started) {
         p.descendants().forEach(ProcessHandle::destroyForcibly);
         p.destroyForcibly().waitFor();
      }
      if (hub != null) {
         hub.stop();
      }
      for (Path p : FIXED) {
         Files.deleteIfExists(p);
      }
      FileUtils.deleteDirectory(UPDATE.toFile());
      try (DirectoryStream<Path> dct = Files.newDirectoryStream(AGENTDCT.getParent(), "agentdct*")) {
         for (Path p : dct) { // that folder and the DCT's own ones, where the agent stopped before the upload ended
            if (Files.isDirectory(p)) {
               FileUtils.deleteDirectory(p.toFile());
            }
         }
      }
   }

   private Process start(String out, String... cmd) throws Exception {
      ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve(out).toFile());
      pb.environment().put("IPC_DIR", dir.toString());
      started.add(pb.start());
      return started.get(started.size() - 1);
   }

   /* mosquitto_sub or mosquitto_pub with the hub's client certificate */
   private Process mqtt(String out, String tool, String... args) throws Exception {
      List<String> cmd = new ArrayList<>(List.of(tool, "-p", String.valueOf(port), "--cafile", "ca.crt",
            "--cert", "client.crt", "--key", "client.key"));
      cmd.addAll(List.of(args));
      return start(out, cmd.toArray(new String[0]));
   }

   private void await(Process p, String file, String text) throws Exception {
      for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end && p.isAlive(); ) {
         if (Files.readString(dir.resolve(file)).contains(text)) {
            return;
         }
         Thread.sleep(300);
      }
      fail("Not in " + file + ": " + text + "\n" + Files.readString(dir.resolve(file)));
   }

   @Test
   void pairsWithTheHubPublishesItsStatusAndServesCommands() throws Exception {
      try (ServerSocket s = new ServerSocket(0)) {
         port = s.getLocalPort();
      }
      hub = new VmHub(dir, "tmpl1_vm1", "otp-1", 0, port);
      assertTrue(dir.toFile().setExecutable(true, false)); // mosquitto reads the hub's files as its own user
      Files.writeString(dir.resolve("mosquitto.conf"), Files.readString(Paths.get("conf/mosquitto.conf"))
            .replace("/tmp/vmhub", dir.toString()).replace("8883", String.valueOf(port)));
      await(start("mosquitto.log", "mosquitto", "-c", "mosquitto.conf"), "mosquitto.log", " running");
      for (Path p : FIXED) {
         Files.createDirectories(p.getParent());
         Files.deleteIfExists(p);
      }
      FileUtils.deleteDirectory(UPDATE.toFile());
      Files.writeString(FIXED.get(0), Files.readString(Paths.get("examples/lcm-spec.json"))
            .replace("9443", String.valueOf(hub.getPort())).replace("\"skipDomainJoin\": \"false\"", "\"skipDomainJoin\": \"true\""));

      Path settings = StandaloneAgentStartTest.shippedSettings(dir);
      Files.writeString(settings, Files.readString(settings).replaceAll("(?m)^Brokers=.*$", "Brokers="));
      mqtt("mqtt.log", "mosquitto_sub", "-v", "-t", "desktop/#");
      Process agent = start("agent.log", JAVA, "-cp", CP, "-Dtest.log.level=DEBUG",
            "-Djavax.net.ssl.trustStore=" + dir.resolve("truststore.jks"), StandaloneAgent.class.getName(), "-c", settings.toString());

      await(agent, "mqtt.log", "desktop/tmpl1_vm1/agent/status {\"status\":\"AVAILABLE\"");
      assertTrue(Files.readString(FIXED.get(1)).contains("SKIP_DOMAIN_JOIN=true") && Files.exists(FIXED.get(2)));
      // the pairing data holds all that a restart reads back, the status topic too
      assertTrue(Files.readString(FIXED.get(1)).contains("STATUS_TOPIC=agent/status"));

      // the agent update's package, 5000 zero bytes as the example's checksum and size say
      Files.write(dir.resolve("agent.tar"), new byte[5000]);
      mqtt("pub.log", "mosquitto_pub", "-t", "desktop/tmpl1_vm1/agent/sessions/commands", "-m",
            Files.readString(Paths.get("examples/mqtt/StartAgentUpdate.json")).replace("/tmp/agent.tar", dir.resolve("agent.tar").toString()));

      mqtt("pub.log", "mosquitto_pub", "-t", "desktop/tmpl1_vm1/agent/sessions/commands",
            "-f", Paths.get("examples/mqtt/StartSession.json").toAbsolutePath().toString());
      await(agent, "mqtt.log", "agent/sessions/response {\"type\":\"StartSessionResponse\",\"id\":\"2\"");

      // the DCT works in a folder of its own: another one named /tmp/agentdct stays as it was
      Files.createDirectories(AGENTDCT);
      Files.writeString(AGENTDCT.resolve("keep.txt"), "kept");
      mqtt("pub.log", "mosquitto_pub", "-t", "desktop/agent/tmpl1_vm1/command",
            "-m", "{\"command\": \"COLLECT_DCT\", \"data\": {\"writeAccessToken\": \"https://127.0.0.1:1/dct/agentdct.zip\"}}");
      await(agent, "agent.log", "[" + DctHandler.class.getName() + "]");
      assertEquals("kept", Files.readString(AGENTDCT.resolve("keep.txt")));

      // the update manager's ticks: downloaded, then size and checksum checked; cancelled before it updates
      await(agent, "mqtt.log", "\"STATE\":\"STATE_DOWNLOAD\"");
      assertEquals(5000, Files.size(UPDATE.resolve("agent.tar")));
      await(agent, "mqtt.log", "\"STATE\":\"STATE_WAIT\"");
      mqtt("pub.log", "mosquitto_pub", "-t", "desktop/tmpl1_vm1/agent/sessions/commands",
            "-m", "{\"command\": \"CancelAgentUpdate\", \"id\": \"9\", \"data\": {\"ID\": \"u1\"}}");
      await(agent, "agent.log", "Canceled agent update for u1");
      assertFalse(Files.exists(UPDATE));
   }
}

package com.vmware.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.IpcClient;

/*
 * The agent started as its users start it: a java process with the shipped settings in
 * component-test mode. It logs to its stdout at DEBUG (src/test/resources/log4j2.xml), read from a file.
 */
public class StandaloneAgentStartTest {
   private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
   private static final String CP = System.getProperty("java.class.path");

   @TempDir
   Path dir;
   private final List<Process> started = new ArrayList<>();
   private final Set<ProcessHandle> children = new HashSet<>();

   @AfterEach
   void killLeftovers() {
      for (Process p : started) {
         p.descendants().forEach(ProcessHandle::destroyForcibly);
         p.destroyForcibly();
      }
      children.forEach(ProcessHandle::destroyForcibly);
   }

   private Process agent(Path log, String... args) throws Exception {
      List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", CP, "-DcomponentTest.enable=true",
            "-Dipc.dir=" + dir, "-Dtest.log.level=DEBUG", StandaloneAgent.class.getName()));
      cmd.addAll(Arrays.asList(args));
      ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(log.toFile());
      // the child programs find the IPC server through the environment (-Dipc.dir doesn't reach them)
      pb.environment().put("IPC_DIR", dir.toString());
      pb.environment().put("XDG_DATA_DIRS", dir.resolve("share").toString()); // the app scanner's desktop entries
      Process p = pb.start();
      started.add(p);
      return p;
   }

   /* polls the log for the lines; notes the agent's children meanwhile, to stop them even if it dies */
   private String awaitLog(Process p, Path log, String... lines) throws Exception {
      long deadline = System.currentTimeMillis() + 60000;
      while (true) {
         p.descendants().forEach(children::add);
         String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
         if (Arrays.stream(lines).allMatch(text::contains)) {
            return text;
         }
         if (!p.isAlive() || System.currentTimeMillis() > deadline) {
            fail("Not in the agent's log: " + Arrays.toString(lines) + "\n" + text);
         }
         Thread.sleep(200);
      }
   }

   /* the first message from the agent that starts with the prefix */
   private static String receive(IpcClient runner, String prefix) throws Exception {
      String answer;
      do {
         answer = runner.receiveText(20000);
      } while (answer != null && !answer.startsWith(prefix));
      assertNotNull(answer, "nothing starting with " + prefix);
      return answer;
   }

   private static String set(String text, String key, UnaryOperator<String> value) {
      Matcher m = Pattern.compile("(?m)^" + key + "=(.*)$").matcher(text);
      assertTrue(m.find(), key + " not in the shipped settings");
      return m.replaceFirst(Matcher.quoteReplacement(key + "=" + value.apply(m.group(1).trim())));
   }

   /* the shipped settings, with its paths pointing into the folder and its child programs run from the test's class path */
   public static Path shippedSettings(Path dir) throws Exception {
      String text = Files.readString(Paths.get("conf/viewagent-custom.conf"));
      text = set(text, "CertificatePath", v -> Paths.get(v).toAbsolutePath().toString());
      text = set(text, "MachineConfigFile", v -> dir.resolve("machine.cfg").toString());
      for (String program : List.of("DesktopDaemon", "BlastServer")) {
         Path script = dir.resolve(program + ".sh");
         Files.writeString(script, "#!/bin/sh\nexec '" + JAVA + "' -cp '" + CP + "' standin." + program + " \"$@\"\n");
         assertTrue(script.toFile().setExecutable(true));
         text = set(text, "Program" + program, v -> script.toString());
      }
      text = set(text, "ScriptRunAppScanner", v -> Paths.get(v).toAbsolutePath().toString());
      text += "\nAppIconDir=" + dir.resolve("icons") + "\nAppXmlFile=" + dir.resolve("apps.xml") + "\n";
      return Files.writeString(dir.resolve("viewagent-custom.conf"), text);
   }

   /* the agent with the settings, once its children are connected, and the test runner connected to it */
   private Process startWithRunner(Path log, IpcClient runner, Path settings) throws Exception {
      Process agent = agent(log, "-c", settings.toString());
      awaitLog(agent, log, "Desktop Deamon have connected", "Blast server have connected", "Agent started done");
      Properties info = IpcClient.readServerInfo(dir.toString());
      runner.connect(info, info.getProperty("magic"), 0);
      return agent;
   }

   @Test
   void startsWithShippedSettingsServesTestRunnerAndStopsItsChildren() throws Exception {
      Path log = dir.resolve("agent.log");
      IpcClient runner = new IpcClient("TestRunnerServer", 1);
      Process agent = startWithRunner(log, runner, shippedSettings(dir));
      try (runner) {
         runner.send(Files.readString(Paths.get("examples/ListSessionsRequest.xml")));
         String answer = receive(runner, "<ListSessionsResponse>");
         assertTrue(answer.contains("<jmsMessageId>msg-1</jmsMessageId>"), answer);
      }

      agent.destroy();
      assertTrue(agent.waitFor(30, TimeUnit.SECONDS), "agent still running after SIGTERM");
      String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
      assertTrue(text.contains("Finished to stop process: DesktopDaemon")
            && text.contains("Finished to stop process: BlastServer") && text.contains("Agent Stopped."), text);
      assertTrue(children.stream().noneMatch(ProcessHandle::isAlive), "children left running");
   }

   /* a client connects to the Blast stand-in's port (the shipped settings': 22443) with its session's token */
   @Test
   void sessionConnectsWithItsTokenAndDisconnects() throws Exception {
      Path log = dir.resolve("agent.log");
      IpcClient runner = new IpcClient("TestRunnerServer", 1);
      Process agent = startWithRunner(log, runner, shippedSettings(dir));
      try (runner) {
         runner.send(Files.readString(Paths.get("examples/StartSessionRequest.xml")));
         Matcher token = Pattern.compile("\"authToken\":\"(\\w+)\"").matcher(receive(runner, "<StartSessionResponse>"));
         assertTrue(token.find(), "no authToken");
         // the desktop's controller reports the user logged on
         awaitLog(agent, log, "Handling user login event for user: alice");

         try (Socket wrong = new Socket(InetAddress.getLoopbackAddress(), 22443)) {
            wrong.getOutputStream().write("wrong-token\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals(-1, wrong.getInputStream().read(), "a wrong token is not closed");
         }
         try (Socket client = new Socket(InetAddress.getLoopbackAddress(), 22443)) {
            client.getOutputStream().write((token.group(1) + "\n").getBytes(StandardCharsets.US_ASCII));
            receive(runner, "<AgentEvent><type>AGENT_CONNECTED</type>");
         }
         receive(runner, "<AgentEvent><type>AGENT_DISCONNECTED</type>");
      }
      String text = Files.readString(log);
      assertEquals(1, text.split(" connected, is Primary session").length - 1, "SessionConnected events");
   }

   /* the shipped app scanner reads the desktop entries; the list gives the shown one, its icon comes by hash */
   @Test
   void listsScannedApplicationsAndGetsTheirIcon() throws Exception {
      Path apps = Files.createDirectories(dir.resolve("share/applications"));
      Path png = dir.resolve("edit.png");
      ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
      String hash = DigestUtils.sha256Hex(Files.readAllBytes(png));
      String entry = "[Desktop Entry]\nType=Application\nExec=/bin/sh %F\n";
      Files.writeString(apps.resolve("edit.desktop"), entry + "Name=Editor\nIcon=" + png);
      Files.writeString(apps.resolve("hidden.desktop"), entry + "Name=Hidden\nNoDisplay=true");
      Path log = dir.resolve("agent.log");
      IpcClient runner = new IpcClient("TestRunnerServer", 1);
      startWithRunner(log, runner, shippedSettings(dir));
      try (runner) {
         runner.send(Files.readString(Paths.get("examples/ListApplicationsRequest.xml")));
         String list = receive(runner, "<ListApplicationsResponse>");
         assertTrue(list.contains("<applications><name>Editor</name><executablePath>/bin/sh</executablePath>"
               + "<iconHashes>" + hash + "</iconHashes></applications><icons><hash>" + hash), list);
         assertFalse(list.contains("Hidden"), list);
         runner.send("<GetIconsRequest><iconHashes>" + hash + "</iconHashes></GetIconsRequest>");
         String icons = receive(runner, "<GetIconsResponse>");
         String data = Base64.getEncoder().encodeToString(Files.readAllBytes(png));
         assertTrue(icons.contains("<hash>" + hash + "</hash><width>16</width><height>8</height><data>" + data), icons);
      }
   }

   @Test
   void startFailsOnMissingSettingsAndBadArguments() throws Exception {
      String[][] badArgs = { {}, {"-r", "-b", "127.0.0.1", "-u", "u", "-p", "p", "-n", "n", "-v", "v",
            "-m", dir.resolve("machine.cfg").toString(), "-c", "x.conf"} };
      List<Process> bad = new ArrayList<>();
      for (int i = 0; i < badArgs.length; i++) {
         bad.add(agent(dir.resolve("bad" + i + ".log"), badArgs[i]));
      }

      Path log = dir.resolve("missing.log");
      Process agent = agent(log, "-c", dir.resolve("missing.conf").toString());
      awaitLog(agent, log, "Failed to load agent configuration", "Failed to start agent");
      assertFalse(Files.exists(dir.resolve(IpcClient.INFO_FILE)), "IPC server started without settings");
      agent.destroy();
      assertTrue(agent.waitFor(30, TimeUnit.SECONDS));

      for (int i = 0; i < bad.size(); i++) {
         assertTrue(bad.get(i).waitFor(30, TimeUnit.SECONDS));
         assertEquals(1, bad.get(i).exitValue(), "exit code, args " + Arrays.toString(badArgs[i]));
         assertTrue(Files.readString(dir.resolve("bad" + i + ".log")).contains("Syntax: [-c config file]"));
      }
      assertFalse(Files.exists(dir.resolve("machine.cfg")), "registered with -c given");
   }

   /* with the helpdesk library installed (bin/install-standins, as root like CI), PushLBSettings brings the load index */
   @Test
   void reportsLoadIndexAfterPushLBSettings() throws Exception {
      assertEquals(0, new ProcessBuilder("bin/install-standins").inheritIO().start().waitFor(), "install-standins");
      Path settings = Files.writeString(shippedSettings(dir), "LbPoolInterval=1\n", StandardOpenOption.APPEND);
      IpcClient runner = new IpcClient("TestRunnerServer", 1);
      startWithRunner(dir.resolve("agent.log"), runner, settings);
      try (runner) {
         runner.send(Files.readString(Paths.get("examples/PushLBSettings.xml")));
         Matcher m = Pattern.compile("<loadIndex>(\\d+)</loadIndex>").matcher(receive(runner, "<EffectiveLoadMessage>"));
         assertTrue(m.find() && Integer.parseInt(m.group(1)) <= 100, "no load index");
      }
   }
}

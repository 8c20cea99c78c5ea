package com.vmware.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.IpcClient;

/*
 * The agent started as its users start it: a java process with the shipped settings in
 * component-test mode. It logs to its stdout at DEBUG (src/test/resources/log4j2.xml), read from a file.
 */
class StandaloneAgentStartTest {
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

   private static String set(String text, String key, UnaryOperator<String> value) {
      Matcher m = Pattern.compile("(?m)^" + key + "=(.*)$").matcher(text);
      assertTrue(m.find(), key + " not in the shipped settings");
      return m.replaceFirst(Matcher.quoteReplacement(key + "=" + value.apply(m.group(1).trim())));
   }

   /* the shipped settings, with its paths pointing into the temp dir */
   private Path shippedSettings() throws Exception {
      String text = Files.readString(Paths.get("conf/viewagent-custom.conf"));
      text = set(text, "CertificatePath", v -> Paths.get(v).toAbsolutePath().toString());
      text = set(text, "MachineConfigFile", v -> dir.resolve("machine.cfg").toString());
      for (String program : List.of("DesktopDaemon", "BlastServer")) {
         Path script = dir.resolve(program + ".sh");
         Files.writeString(script, "#!/bin/sh\nexec '" + JAVA + "' -cp '" + CP + "' standin." + program + " \"$@\"\n");
         assertTrue(script.toFile().setExecutable(true));
         text = set(text, "Program" + program, v -> script.toString());
      }
      return Files.writeString(dir.resolve("viewagent-custom.conf"), text);
   }

   /* sends the request file as the test runner and returns the first message starting so (null: none in 20 s) */
   private String request(String file, String start) throws Exception {
      try (IpcClient runner = new IpcClient("TestRunnerServer", 1)) {
         Properties info = IpcClient.readServerInfo(dir.toString());
         runner.connect(info, info.getProperty("magic"), 0);
         runner.send(Files.readString(Paths.get(file)));
         String answer;
         do {
            answer = runner.receiveText(20000);
         } while (answer != null && !answer.startsWith(start));
         return answer;
      }
   }

   @Test
   void startsWithShippedSettingsServesTestRunnerAndStopsItsChildren() throws Exception {
      Path log = dir.resolve("agent.log");
      Process agent = agent(log, "-c", shippedSettings().toString());
      awaitLog(agent, log, "Desktop Deamon have connected", "Blast server have connected", "Agent started done");

      String answer = request("examples/ListSessionsRequest.xml", "<ListSessionsResponse>");
      assertNotNull(answer, "no ListSessionsResponse");
      assertTrue(answer.contains("<jmsMessageId>msg-1</jmsMessageId>"), answer);

      agent.destroy();
      assertTrue(agent.waitFor(30, TimeUnit.SECONDS), "agent still running after SIGTERM");
      String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
      assertTrue(text.contains("Finished to stop process: DesktopDaemon")
            && text.contains("Finished to stop process: BlastServer") && text.contains("Agent Stopped."), text);
      assertTrue(children.stream().noneMatch(ProcessHandle::isAlive), "children left running");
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
      Path settings = Files.writeString(shippedSettings(), "LbPoolInterval=1\n", StandardOpenOption.APPEND);
      Path log = dir.resolve("agent.log");
      Process agent = agent(log, "-c", settings.toString());
      awaitLog(agent, log, "Agent started done");

      String answer = request("examples/PushLBSettings.xml", "<EffectiveLoadMessage>");
      Matcher m = Pattern.compile("<loadIndex>(\\d+)</loadIndex>").matcher(String.valueOf(answer));
      assertTrue(m.find() && Integer.parseInt(m.group(1)) <= 100, "no load index: " + answer);
   }
}

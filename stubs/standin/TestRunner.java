// Stand-in for the broker in component-test mode: sends broker requests to the agent's TestRunnerServer IPC service and prints what the agent sends back.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the broker for an agent started with -DcomponentTest.enable=true.
 * <p>
 * Usage: {@code java standin.TestRunner [-w SECONDS] REQUEST...} where each
 * REQUEST is a file holding a request's XML or the XML itself, or {@code -}:
 * then it also reads requests from standard input, one XML a line, until end
 * of input (a file's name on a line sends that file). It connects to
 * the IPC server (found as {@link IpcClient} finds it) with the tag
 * TestRunnerServer, sends each request and prints each message that comes
 * back, one a line, until none came for SECONDS (default 10; 0 waits until it
 * is stopped, e.g. by Ctrl-C, or the agent closes the connection).
 */
public class TestRunner {
   public static final String TAG = "TestRunnerServer";

   public static void main(String[] args) throws Exception {
      long waitMs = 10000;
      List<String> requests = new ArrayList<String>();
      for (int i = 0; i < args.length; i++) {
         if (args[i].equals("-w") && i + 1 < args.length) {
            waitMs = Long.parseLong(args[++i]) * 1000;
         } else {
            requests.add(args[i]);
         }
      }
      if (requests.isEmpty()) {
         System.err.println("Usage: TestRunner [-w SECONDS] REQUEST_FILE|REQUEST_XML...");
         System.exit(2);
      }
      if (waitMs <= 0) {
         waitMs = Long.MAX_VALUE / 2;
      }

      IpcClient client = new IpcClient(TAG, ProcessHandle.current().pid());
      client.connect();
      Runtime.getRuntime().addShutdownHook(new Thread(client::close));
      System.err.println("Connected to the agent as " + TAG + "/" + ProcessHandle.current().pid());

      for (String request : requests) {
         if (request.equals("-")) {
            Thread stdin = new Thread(() -> {
               try {
                  BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                  String line;
                  while ((line = in.readLine()) != null) {
                     if (!line.isBlank()) {
                        send(client, line.trim());
                     }
                  }
               } catch (Exception e) {
                  System.err.println("Standard input: " + e);
               }
            }, "stdin");
            stdin.setDaemon(true);
            stdin.start();
         } else {
            send(client, request);
         }
      }
      String text;
      while ((text = client.receiveText(waitMs)) != null) {
         System.out.println(text);
      }
      client.close();
   }

   /* a file holding a request's XML, or the XML itself */
   private static void send(IpcClient client, String request) throws Exception {
      File file = new File(request);
      client.send(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : request);
   }
}

package com.vmware.vdi.agent.standalone.componenttest;

import com.vmware.vdi.agent.common.JMSHandler;
import com.vmware.vdi.agent.common.message.AgentMessageFactory;
import com.vmware.vdi.agent.common.message.BrokerAgentRequest;
import com.vmware.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.vmware.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.vmware.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dom4j.DocumentHelper;

/*
 * The IPC service of the test runner, which plays the broker in component-test
 * mode: each message from it is a broker request's XML, handed to the agent as
 * the broker connection would; AutomationJMSHandler sends the agent's answers back.
 */
public class TestRunnerServerIPCHandler extends IpcMsgHandler {
   private static Logger log = Logger.getLogger(TestRunnerServerIPCHandler.class);
   private static final String TEST_RUNNER_SERVER = "TestRunnerServer";

   /* The test runner the agent's messages go to: the last one that connected or whose request is handed on. */
   private static volatile long runnerClientId = -1L;

   /* Requests run on their own thread, as the broker connection delivers them, not on the IPC dispatcher. */
   private final ExecutorService requestThread = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "TestRunnerServer request");
      t.setDaemon(true);
      return t;
   });

   public TestRunnerServerIPCHandler() {
      super(TEST_RUNNER_SERVER);
   }

   @Override
   public void onInvokeMsg(byte[] data, int len, long clientId) {
      String xml = new String(data, 0, len, StandardCharsets.UTF_8);
      if (log.isDebugEnabled()) {
         log.debug("TestRunnerServer get IPC message from client " + clientId);
      }

      final BrokerAgentRequest request;
      try {
         request = AgentMessageFactory.parseRequest(xml);
      } catch (Exception e) {
         log.error("Failed to parse the request from test runner: " + e);
         sendError(clientId, "Not a request: " + e.getMessage());
         return;
      }

      final JMSHandler.JMSHandlerAgent agent = AutomationJMSHandler.getRunningAgent();
      if (agent == null) {
         log.error("No running agent for the request from test runner");
         sendError(clientId, "The agent's component-test JMS handler is not running");
         return;
      }

      requestThread.execute(() -> {
         runnerClientId = clientId;
         try {
            agent.processRequest(request);
         } catch (Exception e) {
            log.error("Failed to process the request from test runner", e);
         }
      });
   }

   @Override
   public void onConnect(long clientId) {
      log.info("Test runner " + clientId + " connected");
      runnerClientId = clientId;
   }

   @Override
   public void onDisconnect(long clientId) {
      log.info("Test runner " + clientId + " disconnected");
      if (runnerClientId == clientId) {
         runnerClientId = -1L;
      }
   }

   @Override
   public void onTimeout(long clientId) {
      log.error("Test runner " + clientId + " IPC timeout");
   }

   /*
    * Send a message to the connected test runner.
    */
   public static boolean sendToRunner(String xml) {
      long clientId = runnerClientId;
      if (clientId < 0) {
         log.warn("No test runner connected, the message is dropped");
         return false;
      }
      send(clientId, xml);
      return true;
   }

   private static void sendError(long clientId, String error) {
      send(clientId, DocumentHelper.createElement("Error").addText(error).asXML());
   }

   private static void send(long clientId, String xml) {
      byte[] data = xml.getBytes(StandardCharsets.UTF_8);
      IpcChannelUtils.invokeMsg(data, data.length, clientId, TEST_RUNNER_SERVER);
   }
}

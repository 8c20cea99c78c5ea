package com.vmware.vdi.agent.standalone.componenttest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.agent.common.JMSHandler;
import com.vmware.vdi.agent.common.message.BrokerAgentRequest;
import com.vmware.vdi.agent.common.message.ListSessionsRequest;
import com.vmware.vdi.agent.messageserver.AsyncSessionReportGenerator;
import com.vmware.vdi.agent.messageserver.ComponentResponse;
import com.vmware.vdi.agent.standalone.ipc.IpcServer;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.IpcClient;

/* Component-test mode: a test runner on the real IpcServer plays the broker of an agent. */
class TestRunnerServerIPCHandlerTest {
   @TempDir
   static Path ipcDir;

   private static final BlockingQueue<BrokerAgentRequest> requests = new LinkedBlockingQueue<>();
   private static AutomationJMSHandler jms;

   @BeforeAll
   static void start() throws Exception {
      System.setProperty("ipc.dir", ipcDir.toString());
      IpcServer.getInstance().startService();
      assertTrue(IpcServer.getInstance().isActive());
      // the agent answers each request through its broker connection, as StandaloneAgent does
      jms = new AutomationJMSHandler(request -> {
         requests.add(request);
         jms.sendMessage(0, new ComponentResponse("<Answer><id>" + request.id + "</id></Answer>"));
      });
      jms.startup("key", "brokerKey", new JMSHandler.JMSConfig() {
         public String getBrokersAsString() {
            return "";
         }

         public int getAsyncSessionSeconds() {
            return 0;
         }
      }, new AsyncSessionReportGenerator() {
         public void generateReport() {
         }

         public void start(int intervalSec) {
         }

         public void stop() {
         }
      });
   }

   @AfterAll
   static void stop() {
      jms.shutdown();
      IpcServer.getInstance().stopService();
   }

   private static String listSessions(int id) {
      return "<ListSessionsRequest><jmsMessageId>msg-" + id + "</jmsMessageId><id>" + id
            + "</id></ListSessionsRequest>";
   }

   /* a request reaches processRequest as its type; the agent's answer comes back to the runner */
   @Test
   void requestReachesAgentAndAnswerComesBack() throws Exception {
      try (IpcClient runner = new IpcClient("TestRunnerServer", 1)) {
         runner.connect();
         runner.send(listSessions(1));
         BrokerAgentRequest request = requests.poll(5, TimeUnit.SECONDS);
         ListSessionsRequest list = assertInstanceOf(ListSessionsRequest.class, request);
         assertEquals("1", list.id);
         assertEquals("msg-1", list.jmsMessageId);
         assertEquals("<Answer><id>1</id></Answer>", runner.receiveText(5000));
      }
   }

   /* a message that is no request gets an error, reaches no agent, and the next request still arrives */
   @Test
   void noRequestIsAnsweredWithErrorAndConnectionStaysUsable() throws Exception {
      try (IpcClient runner = new IpcClient("TestRunnerServer", 2)) {
         runner.connect();
         runner.send("<NoSuchRequest><id>9</id></NoSuchRequest>");
         String error = runner.receiveText(5000);
         assertTrue(error != null && error.contains("<Error>"), "no error answer: " + error);
         assertNull(requests.poll(200, TimeUnit.MILLISECONDS));

         runner.send(listSessions(3));
         assertInstanceOf(ListSessionsRequest.class, requests.poll(5, TimeUnit.SECONDS));
         assertEquals("<Answer><id>3</id></Answer>", runner.receiveText(5000));
      }
   }
}

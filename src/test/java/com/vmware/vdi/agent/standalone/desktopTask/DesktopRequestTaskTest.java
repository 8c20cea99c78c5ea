package com.vmware.vdi.agent.standalone.desktopTask;

import static org.junit.jupiter.api.Assertions.*;

import com.vmware.vdi.agent.common.AgentResponseCodes.AgentErrorCode;
import com.vmware.vdi.agent.common.ShadowSession;
import com.vmware.vdi.agent.common.message.AgentMessageFactory;
import com.vmware.vdi.agent.common.message.AgentMqttMessageFactory;
import com.vmware.vdi.agent.common.message.BrokerAgentRequest;
import com.vmware.vdi.agent.common.message.DisableRequest;
import com.vmware.vdi.agent.common.message.DisconnectSessionRequest;
import com.vmware.vdi.agent.standalone.DesktopHandler;
import com.vmware.vdi.agent.standalone.StandaloneAgentConfig;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCRequestFactory.VDPConnectionResult;
import com.vmware.vdi.agent.standalone.collaboration.CollabHandler;
import com.vmware.vdi.agent.standalone.collaboration.CollabIPCEvent;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class DesktopRequestTaskTest {
   /* What the desktop sends the broker, one line per call. */
   private final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
   private final Timer timer = new Timer(true);
   private final DesktopHandler desktop = new DesktopHandler(new DesktopHandler.DesktopNotifyAgent() {
      public void notifyAgentErrorResponse(String msgId, String id, AgentErrorCode code, String message) {
         sent.add("error " + msgId + " " + id + " " + code + " " + message);
      }
      public void notifyAgentLockedErrorResponse(String msgId, String id, String message) {
         sent.add("locked " + id);
      }
      public void notifyAgentResponse(BrokerAgentRequest request, DesktopHandler d) {
         sent.add("response " + request.id);
      }
      public void notifySessionEvent(DesktopHandler.SessionEventType type, DesktopHandler d) {
      }
      public void notifyAgentCollabEvent(CollabHandler.CollaborationEventType type, CollabIPCEvent event,
            CollabHandler handler, ShadowSession shadow) {
      }
      public void notifyMqttAgentDisconnectErrorResponse(String id, String dspecId, AgentErrorCode code, String message) {
         sent.add("mqtt-error " + id + " " + dspecId + " " + code + " " + message);
      }
   }, new StandaloneAgentConfig(), timer);

   private static DisconnectSessionRequest disconnect(String reasonElement) throws Exception {
      return (DisconnectSessionRequest) AgentMessageFactory.parseRequest("<DisconnectSessionRequest>"
            + "<jmsMessageId>m-7</jmsMessageId><id>7</id><sessionId>s1</sessionId>"
            + reasonElement + "</DisconnectSessionRequest>");
   }

   @Test
   public void disconnectTaskPicksCloseReasonAndKeepsItsRequest() throws Exception {
      DisconnectSessionRequest reconnect = disconnect("<disconnectReason>disconnect_for_reconnect</disconnectReason>");
      DisconnectSessionTask a = new DisconnectSessionTask(desktop, reconnect);
      DisconnectSessionTask b = new DisconnectSessionTask(desktop, disconnect("<disconnectReason>USER</disconnectReason>"));
      assertEquals(VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_RECONNECT, a.getCloseReason());
      assertEquals(VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_ADMIN_MANUAL, b.getCloseReason());
      assertSame(reconnect, a.getJmsRequest());
      assertTrue(b.getRequestId() > a.getRequestId());
   }

   @Test
   public void timedOutTaskIsAnsweredWithAnErrorAndAStoppedOneIsNot() throws Exception {
      DisconnectSessionTask stopped = new DisconnectSessionTask(desktop, disconnect("<disconnectReason>USER</disconnectReason>"));
      stopped.startTimer(timer, 1);
      stopped.stopTimer();

      new DisconnectSessionTask(desktop, disconnect("<disconnectReason>USER</disconnectReason>")).startTimer(timer, 0);
      assertEquals("error m-7 7 AGENT_ERR_FAILURE Request timeout", sent.poll(5, TimeUnit.SECONDS));

      BrokerAgentRequest mqtt = AgentMqttMessageFactory.decodeRequest(
            "{\"command\":\"DisconnectSession\",\"data\":{\"id\":\"8\",\"dspecId\":\"d1\",\"disconnectReason\":\"x\"}}");
      new DisconnectSessionTask(desktop, (DisconnectSessionRequest) mqtt).startTimer(timer, 0);
      assertEquals("mqtt-error 8 d1 AGENT_ERR_FAILURE Request timeout", sent.poll(5, TimeUnit.SECONDS));
      assertNull(sent.poll(1500, TimeUnit.MILLISECONDS), "a stopped task's timeout must not fire");
      timer.cancel();
   }

   /* A disable request without reset leaves the desktop alone but still completes, so the queue goes on */
   @Test
   public void disableTaskWithoutResetIsCompleted() throws Exception {
      DisableRequest dr = (DisableRequest) AgentMessageFactory.parseRequest("<DisableRequest><jmsMessageId>m-9</jmsMessageId>"
            + "<id>9</id><suspend>false</suspend><reset>false</reset></DisableRequest>");
      Method submit = DesktopHandler.class.getDeclaredMethod("submitRequestTask", DesktopRequestTask.class);
      submit.setAccessible(true);
      submit.invoke(desktop, new DisableAgentTask(desktop, dr));
      assertEquals("response 9", sent.poll(5, TimeUnit.SECONDS));
      timer.cancel();
   }
}

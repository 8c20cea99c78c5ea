package com.vmware.vdi.agent.standalone.blastServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCRequestFactory.VDPConnectionResult;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class BlastIPCHandlerTest {
   private final List<DesktopEventTask> events = new ArrayList<>();
   private final BlastIPCHandler handler = new BlastIPCHandler(new BlastIPCHandler.BlastIPCHandlerAgent() {
      public void handleIPCEvent(DesktopEventTask event) {
         events.add(event);
      }
      public void handleBlastServerLost() {
      }
      public void handleBlastServerConnected() {
      }
   });

   private void receive(String xml) {
      byte[] data = xml.getBytes(UTF_8);
      handler.onInvokeMsg(data, data.length, 0L);
   }

   @Test
   void sessionNotifiesBecomeTheEventTheDesktopActsOn() {
      for (String type : new String[] { "SessionConnected", "SessionDisconnected" }) {
         receive("<Notify name=\"" + type + "\"><" + type + "><DesktopId>3</DesktopId><ConnectionId>5</ConnectionId>"
               + "<ConnectionType>1</ConnectionType><VAuth>tok</VAuth></" + type + "></Notify>");
         BlastIPCEvent e = (BlastIPCEvent) events.remove(0);
         assertEquals(type, e.getEventType());
         assertEquals(3, e.getDesktopId());
         assertEquals(5, e.getConnectionId());
         assertEquals(1, e.getConnectionType());
         assertEquals("tok", e.getVauth());
      }
   }

   @Test
   void responsesAndUnknownMessages() {
      receive("<Response id=\"7\" name=\"StartSession\"><DesktopId>3</DesktopId><Result>false</Result>"
            + "<ErrorReason>busy</ErrorReason></Response>");
      BlastIPCResponseEvent r = (BlastIPCResponseEvent) events.remove(0);
      assertEquals(7, r.getResponseId());
      assertEquals("StartSession", r.getName());
      assertEquals(3, r.getDesktopId());
      assertFalse(r.getResult());
      assertEquals("busy", r.getReason());

      receive("<Hello/>");
      receive("not xml");
      assertTrue(events.isEmpty());
   }

   @Test
   void terminateRequestParsesBackToTheValuesSent() throws Exception {
      Element root = XmlUtils.getRootElementFromXmlString(BlastIPCRequestFactory.TerminateSessionRequest(9, 3, 5,
            VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED));
      assertEquals("Request", root.getName());
      assertEquals("9", root.attributeValue("id"));
      assertEquals("TerminateSession", root.attributeValue("name"));
      Element body = XmlUtils.getChildElement(root, "TerminateSession");
      assertEquals(3, XmlUtils.getLongValue(body, "DesktopId"));
      assertEquals(5, XmlUtils.getLongValue(body, "ConnectionId"));
      assertEquals(10, XmlUtils.getLongValue(body, "Reason"));
   }
}

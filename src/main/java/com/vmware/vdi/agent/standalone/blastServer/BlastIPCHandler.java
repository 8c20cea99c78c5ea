package com.vmware.vdi.agent.standalone.blastServer;

import static com.vmware.vdi.agent.common.XmlUtils.getElementName;
import static com.vmware.vdi.agent.common.XmlUtils.getRootElementFromXmlString;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCRequestFactory.VDPConnectionResult;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.vmware.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.vmware.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class BlastIPCHandler extends IpcMsgHandler {
   private static Logger log = Logger.getLogger(BlastIPCHandler.class);
   private static final String BLAST_SERVER = "BlastServer";

   public interface BlastIPCHandlerAgent {
      /**
       * Post event to agent.
       */
      public void handleIPCEvent(DesktopEventTask event);

      /**
       * Triggered when blast server lost
       */
      void handleBlastServerLost();

      /**
       * Triggered when blast server connected
       */
      void handleBlastServerConnected();
   }

   protected BlastIPCHandlerAgent agent;

   public BlastIPCHandler(BlastIPCHandlerAgent agent) {
      super(BLAST_SERVER);
      this.agent = agent;
   }

   @Override
   public void onInvokeMsg(byte[] data, int len, long pipe) {
      log.info("BlastIPCHandler get IPC message");
      String xml = new String(data, 0, len, StandardCharsets.UTF_8);
      try {
         Element rootElement = getRootElementFromXmlString(xml);
         String msgType = getElementName(rootElement);
         DesktopEventTask event = null;
         if (StringUtils.equalsIgnoreCase(msgType, "Response")) {
            event = new BlastIPCResponseEvent(rootElement);
         } else if (StringUtils.equalsIgnoreCase(msgType, "Notify")) {
            event = new BlastIPCEvent(rootElement);
         } else {
            log.error("Unknow the blast server message type " + msgType);
            return;
         }

         if (event != null && agent != null) {
            agent.handleIPCEvent(event);
         }

      } catch (XmlUtils.XmlUtilsException e) {
         log.error("Failed to parse xml message for exception: " + e);
      }
   }

   @Override
   public void onConnect(long clientId) {
      log.debug("Blast server have connected");
      if (agent != null) {
         agent.handleBlastServerConnected();
      }
   }

   @Override
   public void onDisconnect(long clientId) {
      log.debug("Blast server have lost");
      if (agent != null) {
         agent.handleBlastServerLost();
      }
   }

   @Override
   public void onTimeout(long clientId) {
      log.error("Blast server IPC timeout");
   }

   private static void send(String xmlString) {
      byte[] data = xmlString.getBytes(StandardCharsets.UTF_8);
      IpcChannelUtils.invokeMsg(data, data.length, 0L, BLAST_SERVER);
   }

   public static void sendStartSessionRequest(long requestId, long desktopId, String vauth, String workerPath,
         String displayTopology, List<String> params) {
      send(BlastIPCRequestFactory.StartSessionRequest(requestId, desktopId, vauth, workerPath, displayTopology, params));
   }

   public static void sendStartRecorderSessionRequest(long requestId, long desktopId, String vauth, String workerPath,
         String displayTopology) {
      send(BlastIPCRequestFactory.StartRecorderSessionRequest(requestId, desktopId, vauth, workerPath, displayTopology));
   }

   public static void sendStartShadowSessionRequest(long requestId, long desktopId, String vauth, String workerPath,
         String displayTopology) {
      send(BlastIPCRequestFactory.StartShadowSessionRequest(requestId, desktopId, vauth, workerPath, displayTopology));
   }

   public static void sendTerminatetSessionRequest(long requestId, long desktopId, long connectionId,
         VDPConnectionResult reason) {
      send(BlastIPCRequestFactory.TerminateSessionRequest(requestId, desktopId, connectionId, reason));
   }

   public static void sendDestroySessionRequest(long requestId, long desktopId) {
      send(BlastIPCRequestFactory.DestroySessionRequest(requestId, desktopId));
   }

   public static void sendRevokeVAuthRequest(long requestId, long desktopId, String vauth) {
      send(BlastIPCRequestFactory.RevokeVAuthRequest(requestId, desktopId, vauth));
   }

   public static void sendAllowInputRequest(long requestId, long desktopId, String vauth, boolean allowInput) {
      send(BlastIPCRequestFactory.AllowInputRequest(requestId, desktopId, vauth, allowInput));
   }

   public static void sendExitServerRequest(long requestId) {
      send(BlastIPCRequestFactory.ExitServerRequest(requestId));
   }

   public static void sendSetLogLevelRequest(long requestId, String level) {
      send(BlastIPCRequestFactory.SetLogLevelRequest(requestId, level));
   }
}

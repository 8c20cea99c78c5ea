/*
 * Receives XML messages from the desktop daemon over an IPC channel, hands them to an agent
 * callback, and sends requests back through static helpers. onInvokeMsg decodes the bytes as UTF-8
 * and picks a response or notify event by the root element name. It then passes that event to
 * handleIPCEvent. Connect and disconnect become agent notifications, while a timeout is only
 * logged. Each send method builds the request text with DesktopDaemonIPCRequestFactory and passes
 * its UTF-8 bytes to IpcChannelUtils under the same channel name given to the base handler.
 */
package com.vmware.vdi.agent.standalone.desktopDaemon;

import static com.vmware.vdi.agent.common.XmlUtils.getElementName;
import static com.vmware.vdi.agent.common.XmlUtils.getRootElementFromXmlString;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.vmware.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.vmware.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class DesktopDaemonIPCHandler extends IpcMsgHandler {
   private static Logger log = Logger.getLogger(DesktopDaemonIPCHandler.class);
   /**
    * Given to the base handler in the constructor and used as the target of every outbound send,
    * so the two must stay the same string.
    */
   private static final String DESKTOP_DAEMON = "DesktopDaemon";

   public interface DesktopDaemonIPCHandlerAgent {
      /**
       * Post event to agent.
       */
      public void handleIPCEvent(DesktopEventTask Event);

      void handleDesktopDaemonLost();

      /**
       * Triggered when desktop daemon connected
       */
      void handleDesktopDaemonConnected();
   }

   /**
    * May be null; each callback checks it first, and in that case messages are parsed and then
    * dropped.
    */
   protected DesktopDaemonIPCHandlerAgent agent;

   public DesktopDaemonIPCHandler(DesktopDaemonIPCHandlerAgent agent) {
      super(DESKTOP_DAEMON);
      this.agent = agent;
   }

   @Override
   public void onInvokeMsg(byte[] data, int len, long pipe) {
      log.info("DesktopDaemonIPCHandler get IPC message");
      // Only the first len bytes are decoded, so the buffer may be larger than the message.
      String xml = new String(data, 0, len, StandardCharsets.UTF_8);
      try {
         Element rootElement = getRootElementFromXmlString(xml);
         String msgType = getElementName(rootElement);
         DesktopEventTask event = null;
         // Root names match without regard to case, so "notify" and "NOTIFY" both yield a notify
         // event; any other root name is logged and never reaches the agent.
         if (StringUtils.equalsIgnoreCase(msgType, "Response")) {
            event = new DesktopDaemonIPCResponseEvent(rootElement);
         } else if (StringUtils.equalsIgnoreCase(msgType, "Notify")) {
            event = new DesktopDaemonIPCEvent(rootElement);
         } else {
            log.error("Unknow the desktop message type " + msgType);
            return;
         }

         // The event constructors catch their own XML parse errors, so a body with missing fields
         // still reaches the agent with those fields unset; only a failure to parse the document
         // lands in the catch below.
         if (event != null && agent != null) {
            agent.handleIPCEvent(event);
         }

      } catch (XmlUtils.XmlUtilsException e) {
         log.error("Failed to parse xml message for exception: " + e);
      }
   }

   @Override
   public void onConnect(long clientId) {
      log.debug("Desktop Deamon have connected");
      if (agent != null) {
         agent.handleDesktopDaemonConnected();
      }
   }

   @Override
   public void onDisconnect(long clientId) {
      log.debug("Desktop Deamon have lost");
      if (agent != null) {
         agent.handleDesktopDaemonLost();
      }
   }

   /**
    * Unlike disconnect, a timeout does not call handleDesktopDaemonLost, so the agent is not told
    * about it.
    */
   @Override
   public void onTimeout(long clientId) {
      log.error("DesktopDeamon IPC timeout");
   }

   /**
    * Each send encodes the string twice, once for the data and once for the length, so the length
    * is the UTF-8 byte count; for non-ASCII text this differs from the string length. The pipe
    * argument is always 0L here.
    */
   public static void sendDestroyDesktopRequest(long requestId, long desktopId) {
      String xmlString = DesktopDaemonIPCRequestFactory.DestroyDesktopRequest(requestId, desktopId);
      IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, 0L, DESKTOP_DAEMON);
   }

   public static void sendStartProcessRequest(long requestId, long desktopId, long connectionId, String name, String path,
         List<String> params, Map<String, String> envs, boolean isMonitor) {
      String xmlString =
            DesktopDaemonIPCRequestFactory.StartProcessRequest(requestId, desktopId, connectionId, name, path, params, envs,
                                                               isMonitor);
      IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, 0L, DESKTOP_DAEMON);
   }

   public static void sendStopProcessRequest(long requestId, long desktopId, long connectionId, String name, String path) {
      String xmlString =
            DesktopDaemonIPCRequestFactory.StopProcessRequest(requestId, desktopId, connectionId, name, path);
      IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, 0L, DESKTOP_DAEMON);
   }

   public static void sendExitServerRequest(long requestId) {
      String xmlString = DesktopDaemonIPCRequestFactory.ExitServerRequest(requestId);
      IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, 0L, DESKTOP_DAEMON);
   }

   public static void sendSetLogLevelRequest(long requestId, String level) {
      String xmlString = DesktopDaemonIPCRequestFactory.SetLogLevelRequest(requestId, level);
      IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, 0L, DESKTOP_DAEMON);
   }

   /**
    * The factory writes a null username or password as empty text and adds a separate DESKTOP
    * element only when params is non-empty.
    */
   public static void sendSsoInfo(long requestId, long desktopId, String username, String password, String type, Map<String,String> params) {
      String xmlString = DesktopDaemonIPCRequestFactory.SsoInfo(requestId, desktopId, username, password, type, params);
      IpcChannelUtils.invokeMsg(xmlString.getBytes(StandardCharsets.UTF_8), xmlString.getBytes(StandardCharsets.UTF_8).length, 0L, DESKTOP_DAEMON);
   }
}

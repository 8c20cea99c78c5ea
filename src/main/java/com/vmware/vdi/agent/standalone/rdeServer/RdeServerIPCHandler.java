/*
 * Connects the agent and the rdeSvc process over the RdeServer IPC channel. Static notify methods
 * build small XML messages (screen lock, user logon, DPI sync, watermark ready, stop) and send
 * them to a given desktop. onInvokeMsg parses incoming XML into an RdeServerIPCEvent and passes it
 * to the DesktopManager taken from StandaloneAgent when the handler is constructed. Parse errors
 * are logged and the message is dropped.
 */
package com.vmware.vdi.agent.standalone.rdeServer;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.DesktopManager;
import com.vmware.vdi.agent.standalone.StandaloneAgent;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.vmware.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.dom4j.Element;

public class RdeServerIPCHandler extends IpcMsgHandler {
   private static Logger log = Logger.getLogger(RdeServerIPCHandler.class);
   /**
    * Read once in the constructor, so the handler keeps using whatever manager StandaloneAgent
    * returned at that moment.
    */
   protected DesktopManager manager;

   public RdeServerIPCHandler() {
      super("RdeServer");
      manager = StandaloneAgent.getDesktopManager();
   }

   /**
    * Sends msg to the given desktop on the RdeServer channel, passing the UTF-8 byte length of
    * msg. If encoding fails, the error is logged with the desktop id and nothing is sent.
    */
   private static void sendMsgToRdeServer(String msg, long desktopId) {
      try {
         IpcChannelUtils.invokeMsg(
                 msg.getBytes(),
                 msg.getBytes("UTF-8").length,
                 desktopId,
                 "RdeServer");
      } catch (UnsupportedEncodingException e) {
         log.error(Utils.logFormat(
                 desktopId,
                 "UnsupportedEncodingException: " + Utils.printExceptionStack(e)));
      }
   }

   public static void notifyRdeServerScreenLock(boolean locked, long desktopId) {
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "Notify rdeSvc screen is " + (locked ? "locked" : "unlocked")));
      }
      // With locked true the message is <?xml
      // version="1.0"?><SCREENLOCK><LOCK>true</LOCK></SCREENLOCK>; the boolean is appended as
      // "true" or "false".
      StringBuilder msg = new StringBuilder("<?xml version=\"1.0\"?>");
      msg.append("<SCREENLOCK>");
      msg.append("<LOCK>" + locked + "</LOCK>");
      msg.append("</SCREENLOCK>");
      sendMsgToRdeServer(msg.toString(), desktopId);
   }

   public static void notifyRdeServerUserLogon(boolean logon, long desktopId) {
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "Notify rdeSvc user logon status: "
               + (logon ? "logon" : "not logon")));
      }
      // Same shape as the screen-lock message: logon false yields
      // <USERLOGON><LOGON>false</LOGON></USERLOGON> after the XML declaration.
      StringBuilder msg = new StringBuilder("<?xml version=\"1.0\"?>");
      msg.append("<USERLOGON>");
      msg.append("<LOGON>" + logon + "</LOGON>");
      msg.append("</USERLOGON>");
      sendMsgToRdeServer(msg.toString(), desktopId);
   }

   public static void notifyRdeServerDpiSync(long desktopId) {
      if(log.isDebugEnabled()) {
          log.trace(Utils.logFormat(desktopId, "Notify rdeSvc dpi sync"));
      }
      // DPISYNC has no content; the element name alone is the signal.
      StringBuilder msg = new StringBuilder("<?xml version=\"1.0\"?>");
      msg.append("<DPISYNC>");
      msg.append("</DPISYNC>");
      sendMsgToRdeServer(msg.toString(), desktopId);
   }

   public static void notifyRdeServerWatermarkDataReady(long desktopId) {
      if (log.isDebugEnabled()) {
         log.trace(Utils.logFormat(desktopId, "Notify rdeSvc watermark data ready"));
      }
      // Like DPISYNC, the empty WATERMARK element alone tells rdeSvc that the data is ready.
      StringBuilder msg = new StringBuilder("<?xml version=\"1.0\"?>");
      msg.append("<WATERMARK>");
      msg.append("</WATERMARK>");
      sendMsgToRdeServer(msg.toString(), desktopId);
   }

   public static void notifyRdeServerStop(long desktopId) {
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "Notify rdeSvc to stop"));
      }
      StringBuilder msg = new StringBuilder("<?xml version=\"1.0\"?>");
      msg.append("<STOPRDESVC>");
      // The desktop id appears in the body as well as being the send target; for desktop 42 the
      // body holds <DESKTOPUD>42</DESKTOPUD>.
      msg.append("<DESKTOPUD>" + desktopId + "</DESKTOPUD>");
      msg.append("</STOPRDESVC>");
      sendMsgToRdeServer(msg.toString(), desktopId);
   }

   @Override
   public void onInvokeMsg(byte[] data, int len, long desktopId) {
      DesktopEventTask event = null;
      // Decodes only the first len bytes as UTF-8.
      String xml = new String(data, 0, len, StandardCharsets.UTF_8);
      Element root;
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "RdeServer get IPC message"));
      }

      try {
         root = XmlUtils.getRootElementFromXmlString(xml);
         // The event type comes from the root element name; an unrecognised type still produces an
         // event, which is forwarded to the manager.
         event = new RdeServerIPCEvent(root, desktopId);
         if (event != null) {
            manager.handleIPCEvent(event);
         }
      } catch (XmlUtils.XmlUtilsException e) {
         log.error(Utils.logFormat(
                 desktopId,
                 "Failed to parse xml message for exception: " + Utils.printExceptionStack(e)));
      }
   }

   @Override
   public void onConnect(long desktopId){
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "rdeSvc connected"));
      }
   }
   @Override
   public void onDisconnect(long desktopId){
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "rdeSvc disconnected"));
      }
   }
   @Override
   public void onTimeout(long desktopId){
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "rdeSvc ping timout"));
      }
   }
}

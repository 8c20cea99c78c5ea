package com.vmware.vdi.agent.standalone.collaboration;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.common.message.LookupAccountInfoResponse;
import com.vmware.vdi.agent.standalone.DesktopManager;
import com.vmware.vdi.agent.standalone.StandaloneAgent;
import com.vmware.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.vmware.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CollabIPCHandler extends IpcMsgHandler {
   private static Logger log = Logger.getLogger(CollabIPCHandler.class);
   private static final String SESSION_COLLABORATION = "SessionCollaboration";
   protected DesktopManager manager;

   public CollabIPCHandler() {
      super(SESSION_COLLABORATION);
      manager = StandaloneAgent.getDesktopManager();
   }

   private static void sendMsgToCollabUI(Element root, long desktopId) {
      byte[] data = XmlUtils.toString(root).getBytes(StandardCharsets.UTF_8);
      IpcChannelUtils.invokeMsg(data, data.length, desktopId, SESSION_COLLABORATION);
   }

   private static void addText(Element parent, String name, String value) {
      parent.addElement(name).setText(value == null ? "" : value);
   }

   /*
    * <CLIENTINFO><HOSTPODID/><USERSID/><INFO><ITEM KEY="{key}">{value}</ITEM>...</INFO></CLIENTINFO>
    */
   public static void notifyCollabUIClientInfo(Map<String, String> clientInfo, String hostPodId, String userSid,
         long desktopId) {
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "Notify collaboration UI of the client info"));
      }
      Element root = DocumentHelper.createElement("CLIENTINFO");
      addText(root, "HOSTPODID", hostPodId);
      addText(root, "USERSID", userSid);
      Element info = root.addElement("INFO");
      if (clientInfo != null) {
         for (Map.Entry<String, String> e : clientInfo.entrySet()) {
            Element item = info.addElement("ITEM");
            item.addAttribute("KEY", e.getKey());
            item.setText(e.getValue() == null ? "" : e.getValue());
         }
      }
      sendMsgToCollabUI(root, desktopId);
   }

   /*
    * <LOOKUPACCOUNTRESPONSE><MSGID/><ACCOUNT/><NAME/><EMAIL/><USERSID/></LOOKUPACCOUNTRESPONSE>
    */
   public static void notifyCollabUILookupAccountResponse(long desktopId, LookupAccountInfoResponse lkr) {
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "Notify collaboration UI of the looked up account"));
      }
      Element root = DocumentHelper.createElement("LOOKUPACCOUNTRESPONSE");
      addText(root, "MSGID", lkr.id);
      addText(root, "ACCOUNT", lkr.account);
      addText(root, "NAME", lkr.name);
      addText(root, "EMAIL", lkr.email);
      addText(root, "USERSID", lkr.sid);
      sendMsgToCollabUI(root, desktopId);
   }

   /*
    * <UPDATECOLLABORATORS><USERSID/><CONNECTED>{boolean}</CONNECTED><GRANTED>{boolean}</GRANTED></UPDATECOLLABORATORS>
    */
   public static void notifyCollabUIUpdateCollaborators(long desktopId, String userSid, boolean connected,
         boolean granted) {
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "Notify collaboration UI to update collaborators"));
      }
      Element root = DocumentHelper.createElement("UPDATECOLLABORATORS");
      addText(root, "USERSID", userSid);
      addText(root, "CONNECTED", String.valueOf(connected));
      addText(root, "GRANTED", String.valueOf(granted));
      sendMsgToCollabUI(root, desktopId);
   }

   @Override
   public void onInvokeMsg(byte[] data, int len, long desktopId) {
      String xml = new String(data, 0, len, StandardCharsets.UTF_8);
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, "Collaboration UI get IPC message"));
      }
      try {
         Element root = XmlUtils.getRootElementFromXmlString(xml);
         manager.handleIPCEvent(new CollabIPCEvent(root, desktopId));
      } catch (XmlUtils.XmlUtilsException e) {
         log.error(Utils.logFormat(desktopId,
               "Failed to parse xml message for exception: " + Utils.printExceptionStack(e)));
      }
   }

   @Override
   public void onConnect(long desktopId) {
      log.debug(Utils.logFormat(desktopId, "Collaboration UI connected"));
   }

   @Override
   public void onDisconnect(long desktopId) {
      log.debug(Utils.logFormat(desktopId, "Collaboration UI disconnected"));
   }

   @Override
   public void onTimeout(long desktopId) {
      log.error(Utils.logFormat(desktopId, "Collaboration UI timeout"));
   }
}

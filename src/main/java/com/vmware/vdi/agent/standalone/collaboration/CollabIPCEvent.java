package com.vmware.vdi.agent.standalone.collaboration;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

/*
 * Messages of the collaboration UI, the root element names the event:
 * <GETCLIENTINFO/>
 * <LOOKUPACCOUNT><ACCOUNT>{account}</ACCOUNT><MSGID>{id}</MSGID></LOOKUPACCOUNT>
 * <ADDCOLLABORATIVEUSERS><SHADOWSESSIONID>{id}</SHADOWSESSIONID><USERSID>{sid;sid}</USERSID></ADDCOLLABORATIVEUSERS>
 * <ALLOWINPUT><USERSID>{sid}</USERSID><ALLOW>{boolean}</ALLOW></ALLOWINPUT>
 * <REMOVEUSER><USERSID>{sid}</USERSID></REMOVEUSER>
 * <ENDCOLLABORATION/>
 */
public class CollabIPCEvent extends DesktopEventTask {
   private static Logger log = Logger.getLogger(CollabIPCEvent.class);
   private String eventType;
   private String account;
   private String msgId;
   private String shadowSessionId;
   private String userSid;
   private boolean allowInput = false;

   public CollabIPCEvent(Element root, long desktopId) {
      super(desktopId);
      eventType = XmlUtils.getElementName(root);
      try {
         if (eventType.equalsIgnoreCase("LOOKUPACCOUNT")) {
            account = XmlUtils.getTextValue(root, "ACCOUNT");
            msgId = XmlUtils.getTextValue(root, "MSGID");
         } else if (eventType.equalsIgnoreCase("ADDCOLLABORATIVEUSERS")) {
            shadowSessionId = XmlUtils.getTextValue(root, "SHADOWSESSIONID");
            userSid = XmlUtils.getTextValue(root, "USERSID");
         } else if (eventType.equalsIgnoreCase("ALLOWINPUT")) {
            userSid = XmlUtils.getTextValue(root, "USERSID");
            allowInput = XmlUtils.getBooleanValue(root, "ALLOW");
         } else if (eventType.equalsIgnoreCase("REMOVEUSER")) {
            userSid = XmlUtils.getTextValue(root, "USERSID");
         }
      } catch (XmlUtils.XmlUtilsException e) {
         log.error(Utils.logFormat(desktopId,
               "Failed to parse collaboration event " + eventType + ": " + Utils.printExceptionStack(e)));
      }
   }

   public String getEventType() {
      return eventType;
   }

   public String getAccount() {
      return account;
   }

   public String getMsgId() {
      return msgId;
   }

   public String getShadowSessionId() {
      return shadowSessionId;
   }

   public String getUserSid() {
      return userSid;
   }

   public boolean getAllowInput() {
      return allowInput;
   }
}

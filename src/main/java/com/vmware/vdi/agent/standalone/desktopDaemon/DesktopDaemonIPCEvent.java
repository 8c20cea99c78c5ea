/*
 * Turns a notify message from the desktop daemon into a desktop event, or builds one straight from
 * given values. The XML constructor reads the "name" attribute as the event type. It takes the
 * root's child element as the body and reads DesktopId from it. Only for a DesktopReady event
 * (case-insensitive) does it also read display, authority, token and the optional console and
 * XDMCP flags. A parse failure is logged, not thrown, and leaves every field that was not yet set
 * at its default, so callers can get null strings and false flags.
 */
package com.vmware.vdi.agent.standalone.desktopDaemon;

import static com.vmware.vdi.agent.common.XmlUtils.getBooleanValue;
import static com.vmware.vdi.agent.common.XmlUtils.getChildElement;
import static com.vmware.vdi.agent.common.XmlUtils.getElement;
import static com.vmware.vdi.agent.common.XmlUtils.getElementAttribute;
import static com.vmware.vdi.agent.common.XmlUtils.getLongValue;
import static com.vmware.vdi.agent.common.XmlUtils.getTextValue;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

public class DesktopDaemonIPCEvent extends DesktopEventTask{
   private static Logger log = Logger.getLogger(DesktopDaemonIPCEvent.class);
   private String eventType;
   private String xdisplay;
   private String xauth;
   private String token;
   private String userName;
   private String userDomain;
   /**
    * Stays false unless a DesktopReady body has an IsConsole element whose value is true; userName
    * and userDomain are filled only in that case.
    */
   private boolean consoleDesktop = false;
   private boolean xdmcp = false;

   public DesktopDaemonIPCEvent(Element xml) {
      try {
         eventType = getElementAttribute(xml, "name");
         Element body = getChildElement(xml);
         setDesktopId(getLongValue(body, "DesktopId"));
         // Any other event type carries only the desktop id, so its display, authority, token and
         // user fields stay null.
         if (eventType.equalsIgnoreCase("DesktopReady")) {
            xdisplay = getTextValue(body, "XDisplay");
            xauth = getTextValue(body, "XAuthority");
            token = getTextValue(body, "Token");
            // The presence check makes IsConsole optional: without the element the flag keeps its
            // default false and getBooleanValue is never called on it.
            if (getElement(body, "IsConsole") != null) {
               consoleDesktop = getBooleanValue(body, "IsConsole");
               if (consoleDesktop) {
                  userName = getTextValue(body, "UserName");
                  userDomain = getTextValue(body, "UserDomain");
               }
            }
            // IsXdmcp is optional in the same way and is read whether or not the desktop is a
            // console desktop.
            if (getElement(body, "IsXdmcp") != null) {
               xdmcp = getBooleanValue(body, "IsXdmcp");
            }
         }
      } catch (XmlUtils.XmlUtilsException e) {
         log.error("Failed to parse desktop session event: " + Utils.printExceptionStack(e));
      }
   }

   /**
    * Sets the desktop id through the superclass constructor; the token, user fields and both flags
    * keep their defaults.
    */
   public DesktopDaemonIPCEvent(String type, long desktopId, String display, String xauth) {
      super(desktopId);
      this.eventType = type;
      this.xdisplay = display;
      this.xauth = xauth;
   }


   public boolean isConsoleDesktop() {
      return consoleDesktop;
   }

   public boolean isXdmcp() {
      return xdmcp;
   }

   public String getEventType() {
      return eventType;
   }

   public String getXDisplay() {
      return xdisplay;
   }

   public String getXAuth() {
      return xauth;
   }

   public String getToken() {
      return token;
   }

   public String getUserName() {
      return userName;
   }

   public String getUserDomain() {
      return userDomain;
   }
}

/*
 * Holds one request from the session recorder, built either from a Request XML element or directly
 * from field values. The XML constructor reads the name attribute, then only the attributes that
 * request kind carries. PrepareRecordingSession and GetSessionInfo read desktopid,
 * TerminateRecordingSession adds vauth, and SessionRecorderMessageBox adds icon and text. Fields
 * that are not read for a kind stay null or zero.
 */
package com.vmware.vdi.agent.standalone.SessionRecorder;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class SessionRecorderIPCRequestEvent extends DesktopEventTask {

    // (private)Class instance logger
   private static Logger log = Logger.getLogger(SessionRecorderIPCRequestEvent.class);

   private String        eventType;
   private long    connectionId;
   private String        vauth;
   private String messageBoxIcon;
   private String messageBoxText;

   public SessionRecorderIPCRequestEvent(Element  xml){

       try {

           eventType = XmlUtils.getElementAttribute(xml, "name");

           // Names are compared ignoring case. An unrecognised name is kept in eventType, but
           // nothing else is read and nothing is logged.
           if (StringUtils.equalsIgnoreCase(eventType, "GetSessionList")) {
               log.info("Received GetSessionList request.");
           } else if (StringUtils.equalsIgnoreCase(eventType, "PrepareRecordingSession")) {
               log.info("Received PrepareRecordingSession");
               setDesktopId(XmlUtils.getElementLongAttribute(xml, "desktopid"));
           } else if (StringUtils.equalsIgnoreCase(eventType, "TerminateRecordingSession")) {
               log.info("Received TerminateRecordingSession");
               vauth = XmlUtils.getElementAttribute(xml, "vauth");
               setDesktopId(XmlUtils.getElementLongAttribute(xml, "desktopid"));
           } else if (StringUtils.equalsIgnoreCase(eventType, "GetSessionInfo")) {
               log.info("Received GetSessionInfo");

               setDesktopId(XmlUtils.getElementLongAttribute(xml, "desktopid"));
           } else if (StringUtils.equalsIgnoreCase(eventType, "GetProductVersion")) {

               log.info("Received GetProductVersion");
           } else if (StringUtils.equalsIgnoreCase(eventType, "SessionRecorderMessageBox")) {

               messageBoxIcon = XmlUtils.getElementAttribute(xml, "icon");
               messageBoxText = XmlUtils.getElementAttribute(xml, "text");
               setDesktopId(XmlUtils.getElementLongAttribute(xml, "desktopid"));
           }

       } catch (XmlUtils.XmlUtilsException e) {

           // A failed attribute read ends parsing. Fields read earlier keep their values, later
           // ones stay unset, and the object is still created.
           log.error("Failed to parse session recorder event: " + Utils.printExceptionStack(e));
           log.error("The event xml is: " + xml);
       }
   }

   /**
    * Builds the event without XML; the desktop id goes to the parent task through the super call.
    */
   public SessionRecorderIPCRequestEvent(String type, long desktopId, long connectionId, String vauth , String icon, String text) {
       super(desktopId);
       eventType = type;
       this.connectionId = connectionId;
       this.vauth = vauth;
       this.messageBoxIcon = icon;
       this.messageBoxText = text;

   }

   public String getEventType() {
       return eventType;
   }

   public long getConnectionId() {
       return connectionId;
   }

   public String getVauth() {
       return vauth;
   }

   public String getMessageBoxIcon() {

      return messageBoxIcon;
   }

   public String getMessageBoxText() {

       return messageBoxText;
    }

}

/*
 * Desktop event built from a parsed RdeServer XML message and handed to the desktop manager. The
 * constructor takes the root element name as the event type. For REMOTE_CONTENT_CHANGED it also
 * reads the boolean EMPTY child. QUERYUSERLOGON and QUERYSCREENLOCK carry only their type. Getters
 * expose the type, the desktop id and the emptiness flag.
 */
package com.vmware.vdi.agent.standalone.rdeServer;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

public class RdeServerIPCEvent extends DesktopEventTask {
   private static Logger log = Logger.getLogger(RdeServerIPCEvent.class);
   private long desktopId;
   private String eventType;
   /**
    * Stays false unless a REMOTE_CONTENT_CHANGED message supplies an EMPTY value read as true; it
    * also stays false if reading EMPTY fails.
    */
   private boolean isEmpty;

   public RdeServerIPCEvent(Element root, long desktopId) {
      this.desktopId = desktopId;
      // Stored in its original case; the checks below ignore case.
      eventType = XmlUtils.getElementName(root);
      if (eventType.equalsIgnoreCase("QUERYUSERLOGON")) {
         if (log.isDebugEnabled()) {
            log.debug(Utils.logFormat(desktopId, "RdeServerIPCHandler get QUERYUSERLOGON request"));
         }
      } else if (eventType.equalsIgnoreCase("REMOTE_CONTENT_CHANGED")) {
         try {
            // A failure here is logged, and the event is still built with isEmpty false.
            isEmpty =  XmlUtils.getBooleanValue(root, "EMPTY");
         } catch (XmlUtils.XmlUtilsException e) {
            log.error(Utils.logFormat(desktopId,
               "Failed to parse REMOTE_CONTENT_CHANGED message for exception: " + Utils.printExceptionStack(e)));
         }
         if (log.isDebugEnabled()) {
            log.debug(Utils.logFormat(desktopId,
               "RdeServerIPCHandler get REMOTE_CONTENT_CHANGED request, session becomes "
               + (isEmpty ? "empty" : "non-empty")));
         }
      } else if (eventType.equalsIgnoreCase("QUERYSCREENLOCK")) {
         if (log.isDebugEnabled()) {
            log.debug(Utils.logFormat(desktopId, "RdeServerIPCHandler get QUERYSCREENLOCK request"));
         }
      } else {
         // An unknown type is logged. desktopId and eventType are already set, so the object is
         // still created.
         log.error(Utils.logFormat(desktopId, "Unknow rdeServer event type " + eventType));
         return;
      }
   }

   public boolean getIsEmpty() {
      return isEmpty;
   }

   @Override
   public long getDesktopId() {
      return desktopId;
   }

   public String getEventType() {
      return eventType;
   }
}

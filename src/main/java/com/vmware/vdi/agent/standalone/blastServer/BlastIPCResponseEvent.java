package com.vmware.vdi.agent.standalone.blastServer;

import static com.vmware.vdi.agent.common.XmlUtils.getBooleanValue;
import static com.vmware.vdi.agent.common.XmlUtils.getElement;
import static com.vmware.vdi.agent.common.XmlUtils.getElementAttribute;
import static com.vmware.vdi.agent.common.XmlUtils.getElementIntegerAttribute;
import static com.vmware.vdi.agent.common.XmlUtils.getLongValue;
import static com.vmware.vdi.agent.common.XmlUtils.getTextValueOrNull;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

/*
 * SAMPLE RESPONSE XML
 * <Response id="{number}" name="{request name}">
 *    <DesktopId>{number}</DesktopId>
 *    <Result>{boolean}</Result>
 *    <ErrorReason>{string, when Result is false}</ErrorReason>
 * </Response>
 */
public class BlastIPCResponseEvent extends DesktopEventTask {
   private static Logger log = Logger.getLogger(BlastIPCResponseEvent.class);

   private int responseId;
   private String name;
   private boolean result;
   private String errorReason;

   public BlastIPCResponseEvent(Element xml) {
      try {
         this.responseId = getElementIntegerAttribute(xml, "id");
         this.name = getElementAttribute(xml, "name");
         if (getElement(xml, "DesktopId") != null) {//No desktop id for ExitServer and SetLogLevel
            setDesktopId(getLongValue(xml, "DesktopId"));
         }
         this.result = getBooleanValue(xml, "Result");
         if (result != true) {
            this.errorReason = getTextValueOrNull(xml, "ErrorReason");
         } else {
            this.errorReason = null;
         }
      } catch (XmlUtils.XmlUtilsException e) {
         log.error(e.getMessage());
      }
   }

   public int getResponseId() {
      return responseId;
   }

   public String getName() {
      return name;
   }

   public boolean getResult() {
      return result;
   }

   public String getReason() {
      return errorReason;
   }
}

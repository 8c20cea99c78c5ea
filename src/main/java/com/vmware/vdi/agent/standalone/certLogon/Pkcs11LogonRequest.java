/*
 * Parses a logon request, taking the PIN from its Pin child element in addition to the id and
 * session id that Pkcs11Message reads.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

public class Pkcs11LogonRequest extends Pkcs11Message {
   private static Logger log =  Logger.getLogger(Pkcs11LogonRequest.class);
   private String mPin;

   Pkcs11LogonRequest(Element element) throws Exception {
      super(element);
      parseXmlData(element);
   }

   /**
    * Fails on a wrong root name or on a missing or empty Pin. The constructor does not act on the
    * false result, so getPin then returns null or an empty string.
    */
   public boolean parseXmlData(Element element) throws Exception {
      String name = XmlUtils.getElementName(element);
      if (!"LogonRequest".equalsIgnoreCase(name)) {
         log.error("The pkcs11 logon request head " + name + " is invaild.");
         return false;
      }

      mPin = XmlUtils.getTextValue(element, "Pin");

      if (mPin == null || mPin.isEmpty()) {
         log.error("The pkcs11 logon request pin is empty.");
         return false;
      }

      return true;
   }

   public String getPin() {
      return mPin;
   }
}

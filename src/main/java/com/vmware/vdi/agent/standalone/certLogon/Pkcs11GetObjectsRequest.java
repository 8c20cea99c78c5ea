/*
 * Represents a get-objects request, which carries no fields beyond the message id and session id
 * that Pkcs11Message parses.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

public class Pkcs11GetObjectsRequest extends Pkcs11Message {
   private static Logger log =  Logger.getLogger(Pkcs11GetObjectsRequest.class);

   Pkcs11GetObjectsRequest(Element element) throws Exception {
      super(element);
      parseXmlData(element);
   }

   /**
    * Checks only the root name, ignoring case; a mismatch is logged and returns false.
    */
   public boolean parseXmlData(Element element) throws Exception {
      String name = XmlUtils.getElementName(element);

      if (!"GetObjectsRequest".equalsIgnoreCase(name)) {
         log.error("The pkcs11 get objects request type " + name + " is invaild.");
         return false;
      }
      return true;
   }
}

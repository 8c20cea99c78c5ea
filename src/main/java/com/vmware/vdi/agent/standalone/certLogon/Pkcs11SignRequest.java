/*
 * Parses a sign request, reading the encoded data to sign, a private key handle and a mechanism
 * name in addition to the ids from Pkcs11Message, and exposes them to the handler.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

public class Pkcs11SignRequest extends Pkcs11Message {
   private static Logger log =  Logger.getLogger(Pkcs11SignRequest.class);
   private String encodedData;
   private int keyHandle;
   private String mechanism;

   Pkcs11SignRequest(Element element) throws Exception {
      super(element);
      parseXmlData(element);
   }

   /**
    * The checks run in order and stop at the first failure, leaving the later fields at their
    * defaults of null or 0. The constructor does not act on the false result.
    */
   public boolean parseXmlData(Element element) throws Exception {
      String name = XmlUtils.getElementName(element);

      if (!"SignRequest".equalsIgnoreCase(name)) {
         log.error("The pkcs11 sign request type " + name + " is invaild.");
         return false;
      }

      encodedData = XmlUtils.getTextValue(element, "EncodedData");
      if (encodedData == null || encodedData.isEmpty()) {
         log.error("The data of pkcs11 sign request is empty.");
         return false;
      }

      keyHandle = XmlUtils.getIntValue(element, "PrivateKey");

      // A negative handle is rejected; 0 and above pass.
      if (keyHandle < 0) {
         log.error("The private key of pkcs11 sign request is invaild.");
         return false;
      }

      mechanism = XmlUtils.getTextValue(element, "Mechanism");
      if (mechanism == null || mechanism.isEmpty()) {
         log.error("The mechanism of pkcs11 sign request is empty.");
         return false;
      }
      return true;
   }

   public String getMechanism() {
      return mechanism;
   }

   /**
    * Returns the EncodedData text as read, without decoding it.
    */
   public String getRawBuf() {
      return encodedData;
   }

   public int getKeyHandle() {
      return keyHandle;
   }

   @Override
   public String toLogString() {
      String logString = " keyHandle:" + keyHandle + " mechanism:" + mechanism;
      return super.toLogString() + logString;
   }
}

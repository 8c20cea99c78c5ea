/*
 * Base type for the request and response messages, holding the message id and the session id.
 * Requests are built from a parsed XML root through decodeRequest, which picks the subclass by
 * root element name. The base constructor stores the root and pre-reads the id attribute and the
 * SessionId child before the subclass parses its own fields. Responses are built from explicit ids
 * with no root element and override toString to produce their own XML.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.logger.Logger;

import org.dom4j.Element;

public class Pkcs11Message {
   private static Logger log =  Logger.getLogger(Pkcs11Message.class);

   public enum Pkcs11MessageType {
      PKCS11MESSAGE_LOGON_REQ,
      PKCS11MESSAGE_LOGON_RES,
      PKCS11MESSAGE_GETOBJECTS_REQ,
      PKCS11MESSAGE_GETOBJECTS_RES,
      PKCS11MESSAGE_SIGN_REQ,
      PKCS11MESSAGE_SIGN_RES,
      PKCS11MESSAGE_LOGOUT_REQ,
      PKCS11MESSAGE_LOGOUT_RES
   }

   private Element rootElement;
   /**
    * Both ids default to 0 and stay 0 when parsing fails or no element is given.
    */
   private long sessionId = 0;
   private long messageId = 0;

   Pkcs11Message(Element element) throws Exception {
      setElement(element);
   }

   Pkcs11Message(long messageId, long sessionId) throws Exception {
      this.messageId = messageId;
      this.sessionId = sessionId;
      setElement(null);
   }

   Pkcs11Message() throws Exception {
      setElement(null);
   }

   /**
    * A parse failure is only logged. If id parses and SessionId does not, messageId keeps the
    * parsed value and sessionId stays 0.
    */
   private void preparseXmlData() {
      if (rootElement == null) {
         return;
      }
      try {
         messageId = XmlUtils.getElementIntegerAttribute(rootElement, "id");
         sessionId = XmlUtils.getLongValue(rootElement, "SessionId");
      } catch (Exception e) {
         log.error("Failed to parse xml data." + e);
      }
   }

   public long getSessionId() {
      return sessionId;
   }

   public long getMessageId() {
      return messageId;
   }

   /**
    * Every constructor goes through here, so the ids are re-read whenever a new root is set.
    */
   public void setElement(Element element) {

      rootElement = element;
      preparseXmlData();
   }

   /**
    * Name matching ignores case. Returns null when the XML yields no root or when the name is not
    * one of the four request kinds.
    */
   public static Pkcs11Message decodeRequest(String xmlData) throws Exception {
      Element root;
      root = XmlUtils.getRootElementFromXmlString(xmlData);

      if (root == null) {
         return null;
      }

      String name = XmlUtils.getElementName(root);

      if ("LogonRequest".equalsIgnoreCase(name)) {
         return new Pkcs11LogonRequest(root);
      } else if ("GetObjectsRequest".equalsIgnoreCase(name)) {
         return new Pkcs11GetObjectsRequest(root);
      } else if ("SignRequest".equalsIgnoreCase(name)) {
         return new Pkcs11SignRequest(root);
      } else if ("LogoutRequest".equalsIgnoreCase(name)) {
         return new Pkcs11LogoutRequest(root);
      } else {
         log.warn("pkcs11 decode request name is invalid, name:" + name);
         return null;
      }
   }

   /**
    * Serializes the stored root; the response subclasses override this because they have no root.
    */
   @Override
   public String toString() {
      return XmlUtils.toString(rootElement);
   }

   public String toLogString() {
      return "sessionId:" + sessionId + " messageId:" + messageId;
   }

}

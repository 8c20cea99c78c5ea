/*
 * Builds the XML reply to a get-objects request: a GetObjectsResponse root with the message id, a
 * SessionId element, the result flag, and then either the object list or a failure reason.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import com.vmware.vdi.agent.common.XmlUtils;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11GetObjectsResponse extends Pkcs11Message {
   private boolean result;
   private String reason;
   private List<Pkcs11Object> objects;

   public Pkcs11GetObjectsResponse(long messageId,
         long sessionId,
         boolean result,
         String reason,
         List<Pkcs11Object> objects) throws Exception {

      super(messageId, sessionId);
      this.result = result;
      this.reason = reason;
      this.objects = objects;
   }

   /**
    * On success an Objects element is always added, and it is empty when the list is null or
    * empty. On failure only Reason is added.
    */
   @Override
   public String toString() {
      Element root = DocumentHelper.createElement("GetObjectsResponse");
      root.addAttribute("id", String.valueOf(getMessageId()));

      root.addElement("SessionId").setText(String.valueOf(getSessionId()));

      root.addElement("Result").setText(String.valueOf(result));

      if (result) {
         Element objsElement = DocumentHelper.createElement("Objects");
         if (objects != null) {
            for (Pkcs11Object obj : objects) {
               objsElement.add(obj.toXml());
            }
         }
         root.add(objsElement);
      } else {
         root.addElement("Reason").setText(reason);
      }

      return XmlUtils.toString(root);
   }

   @Override
   public String toLogString() {
      // Objects are left out of the log line.
      String logString = " result:" + result + " reason:" + reason;
      return super.toLogString() + logString;
   }
}

/*
 * Builds the XML reply to a logout request: a LogoutResponse root with the message id, SessionID
 * and result, plus a reason only when the result is false.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import com.vmware.vdi.agent.common.XmlUtils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11LogoutResponse extends Pkcs11Message {
   private boolean mResult;
   private String mReason;

   public Pkcs11LogoutResponse(long messageId, long sessionId, boolean result,
         String reason) throws Exception {

      super(messageId, sessionId);
      mResult = result;
      mReason = reason;
   }

   /**
    * CertMsgHandler always passes true, so the Reason branch is not reached from that handler.
    */
   @Override
   public String toString() {
      Element root = DocumentHelper.createElement("LogoutResponse");
      root.addAttribute("id", String.valueOf(getMessageId()));
      root.addElement("SessionID").addText(String.valueOf(getSessionId()));
      root.addElement("Result").addText(String.valueOf(mResult));
      if (!mResult) {
         root.addElement("Reason").addText(mReason);
      }
      return XmlUtils.toString(root);
   }

   @Override
   public String toLogString() {
      String logString = " result:" + mResult + " reason:" + mReason;
      return super.toLogString() + logString;
   }
}

/*
 * Builds the XML reply to a sign request: a SignResponse root with the message id, SessionID and
 * result, followed by either the failure reason or the encoded signature and its length.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import com.vmware.vdi.agent.common.XmlUtils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pkcs11SignResponse extends Pkcs11Message {
   private boolean mResult;
   private String mReason;
   private String mData;
   private int mLength;

   public Pkcs11SignResponse(long messageId,
         long sessionId,
         boolean result,
         String reason,
         String signedData,
         int signedLength) throws Exception {

      super(messageId, sessionId);
      mResult = result;
      mReason = reason;
      mData = signedData;
      mLength = signedLength;
   }

   /**
    * The success and failure fields are exclusive: Reason is written only when the result is
    * false, and EncodedData and SignedLength only when it is true. CertMsgHandler passes 0 for the
    * length in both of its calls.
    */
   @Override
   public String toString() {
      Element root = DocumentHelper.createElement("SignResponse");
      root.addAttribute("id", String.valueOf(getMessageId()));
      root.addElement("SessionID").setText(String.valueOf(getSessionId()));
      root.addElement("Result").setText(String.valueOf(mResult));

      if (!mResult) {
         root.addElement("Reason").setText(mReason);
      } else {
         root.addElement("EncodedData").setText(mData);
         root.addElement("SignedLength").setText(String.valueOf(mLength));
      }

      return XmlUtils.toString(root);
   }
}

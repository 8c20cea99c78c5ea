// Stand-in for the broker message library: the broker stores the certificate of a certificate-SSO logon.
package com.vmware.vdi.agent.common.message;

public class StoreSessionCertificateRequest extends BrokerAgentRequest {
   public String cssoId;
   public String cssoCert;

   @Override
   public String toString() {
      // the certificate comes last, after "certificate:", where DesktopManager's log redaction looks for it
      return "StoreSessionCertificateRequest { id: " + id + ", cssoId: " + cssoId + ", certificate: " + cssoCert + " }";
   }
}

package com.vmware.vdi.agent.standalone;

import static org.junit.jupiter.api.Assertions.*;

import com.vmware.vdi.agent.common.Session;
import com.vmware.vdi.agent.standalone.SsoHandler.SSOAuthType;
import com.vmware.vdi.agent.standalone.utility.PamAuthNative;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class SsoHandlerTest {

   private static Session session(String user, String domain, String password, String pin) {
      Session s = new Session("ctx", "cn=" + user, user, domain, null, null, null, null, null, 0, null, null, null, null);
      s.password = password;
      s.smartCardPIN = pin;
      return s;
   }

   @Test
   public void authTypeFollowsTheSessionCredentials() {
      Session cert = session("alice", "corp", "pw", "1234");
      cert.setCertData(Map.of("cert", "x"));
      assertEquals(SSOAuthType.SSO_AUTH_TYPE_CERTLOGON, SsoHandler.getSsoAuthType(cert));
      assertEquals(SSOAuthType.SSO_AUTH_TYPE_SMARTCARD, SsoHandler.getSsoAuthType(session("alice", null, "pw", "1234")));
      assertEquals(SSOAuthType.SSO_AUTH_TYPE_PASSWORD, SsoHandler.getSsoAuthType(session("alice", "corp", "pw", null)));
      assertEquals(SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT, SsoHandler.getSsoAuthType(session("alice", null, "pw", null)));
      assertEquals(SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT, SsoHandler.getSsoAuthType(session("", "corp", "pw", "1")));
      assertEquals(SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT, SsoHandler.getSsoAuthType(null));
   }

   @Test
   public void unlockHandsPamTheFormattedUserAndTheDecryptedCredential() throws Exception {
      List<String> calls = new ArrayList<>();
      PamAuthNative pam = new PamAuthNative(1) {
         @Override
         public boolean authenticate(String user, String cred, SSOAuthType type, String platform, long timeoutSec) {
            calls.add(user + " " + cred + " " + type + " " + platform);
            return true;
         }
      };
      SsoHandler sso = SsoHandler.GetInstance();
      sso.start("Ubuntu", "22", "04", false, "[username]@[domain]", null);
      try {
         String secret = net.propero.pae.security.crypto.SecurityManager.manager().encrypt("pw");
         assertTrue(sso.pamAuthenticate(1, session("alice", "corp", secret, null), 60, pam));
         assertTrue(sso.pamAuthenticate(1, session("bob", "corp", null, "1234"), 60, pam));
         assertFalse(sso.pamAuthenticate(1, session("carol", null, null, null), 60, pam));
         assertEquals(List.of("alice@corp pw SSO_AUTH_TYPE_PASSWORD Ubuntu",
               "bob@corp 1234 SSO_AUTH_TYPE_SMARTCARD Ubuntu"), calls);
      } finally {
         sso.stop();
      }
   }
}

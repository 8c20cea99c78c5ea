// Stand-in for the maker's message security library: makes the agent's message key pair and writes keys as text.
package com.vmware.vdi.messagesecurity;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class JMSMessageSecurity {
   private static final String KEY_ALGORITHM = "RSA";
   private static final int KEY_SIZE = 2048;

   /* A new RSA key pair. */
   public static KeyPair makeKeyPair() throws MessageSecurityException {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
         generator.initialize(KEY_SIZE);
         return generator.generateKeyPair();
      } catch (NoSuchAlgorithmException e) {
         throw new MessageSecurityException("Failed to make a key pair", e);
      }
   }

   /* The key's encoded form (X.509 for a public key, PKCS#8 for a private key) in Base64. */
   public static String keyToString(Key key) {
      return Base64.getEncoder().encodeToString(key.getEncoded());
   }
}

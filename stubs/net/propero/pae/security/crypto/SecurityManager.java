// Stand-in for the maker's security library: protects credentials held in memory with a key of this process (AES-GCM).
package net.propero.pae.security.crypto;

import com.vmware.vdi.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/*
 * encrypt(text) gives PREFIX + Base64(iv | ciphertext). decrypt undoes it; a value
 * without PREFIX was never protected (e.g. the one-time PIN of a certificate logon)
 * and comes back as it is.
 */
public class SecurityManager {
   private static Logger log = Logger.getLogger(SecurityManager.class);

   private static final String PREFIX = "{AESGCM}";
   private static final int IV_LENGTH = 12;
   private static final int TAG_BITS = 128;

   private static final SecurityManager instance = new SecurityManager();

   private final SecureRandom random = new SecureRandom();
   private final SecretKey key;

   private SecurityManager() {
      try {
         KeyGenerator generator = KeyGenerator.getInstance("AES");
         generator.init(256);
         key = generator.generateKey();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Failed to make the credential key", e);
      }
   }

   public static SecurityManager manager() {
      return instance;
   }

   public String encrypt(String text) {
      if (text == null) {
         return null;
      }
      try {
         byte[] iv = new byte[IV_LENGTH];
         random.nextBytes(iv);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
         byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
         ByteBuffer out = ByteBuffer.allocate(iv.length + data.length).put(iv).put(data);
         return PREFIX + Base64.getEncoder().encodeToString(out.array());
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Failed to encrypt a credential", e);
      }
   }

   /* The plain text, or null when the value can't be decrypted. */
   public String decrypt(String text) {
      if (text == null || !text.startsWith(PREFIX)) {
         return text;
      }
      try {
         byte[] all = Base64.getDecoder().decode(text.substring(PREFIX.length()));
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
         byte[] data = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
         return new String(data, StandardCharsets.UTF_8);
      } catch (GeneralSecurityException | IllegalArgumentException e) {
         log.error("Failed to decrypt a credential: " + e.getMessage());
         return null;
      }
   }
}

// Stand-in for the maker's common utilities library: JCA gives crypto objects from the Bouncy Castle provider.
package com.vmware.vdi.commonutils;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JCA {
   private static final Provider provider;

   static {
      if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
         Security.addProvider(new BouncyCastleProvider());
      }
      provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
   }

   public static String getBouncyCastleProviderName() {
      return provider.getName();
   }

   public static KeyStore newKeyStore(String type) throws KeyStoreException {
      return KeyStore.getInstance(type, provider);
   }

   public static KeyPairGenerator newKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
      return KeyPairGenerator.getInstance(algorithm, provider);
   }

   public static SecureRandom newSecureRandom() {
      return new SecureRandom();
   }
}

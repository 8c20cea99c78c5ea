package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.commonutils.JCA;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

/**
 * Key, certificate and keystore helpers backed by the BouncyCastle provider and BCFKS keystores.
 * Exposed as a singleton through getInstance().
 */
public class CertificateUtilsForLinuxAgent implements FileBasedCertificateManager.ICertificateUtils {
   
   private static final Logger log = Logger.getLogger(CertificateUtilsForLinuxAgent.class);

   public static final int CERT_VALIDITY_DAYS = 100;
   public static final String CN_PREFIX = "cn=";
   private static final int KEY_SIZE = 2048;
   
   private static final String KEYPAIR_ALGORITHM = "RSA";
   public static final String SIGNING_ALGORITHM = "SHA256withRSA";
   
   private static final CertificateUtilsForLinuxAgent instance = new CertificateUtilsForLinuxAgent();
   
   /**
    * Get the singleton instance of the CertificateUtils class
    */
   public static CertificateUtilsForLinuxAgent getInstance() {
      return instance;
   }
   
   /**
    * Generate a 'unique identifier' for a certificate with the given subject.
    *
    * The unique identifier is the subject of the certificate with any leading 'cn=' stripped off,
    * if present.
    *
    * @param subject
    * @return the identifier for the certificate, or null if one could not be created
    */
   public static String subjectToId(String subject) {
      if (subject == null) {
         return null;
      }
      subject = subject.toLowerCase();
      if (subject.startsWith(CN_PREFIX)) {
         return subject.substring(CN_PREFIX.length());
      } else {
         return subject;
      }
   }
   
   /**
    * Builds a PKCS#10 request for the key pair, signed with signalg through the BouncyCastle
    * provider. It carries one extension request holding the template name.
    */
   public static PKCS10CertificationRequest generateCertificateSigningRequest(String subject,
         KeyPair pair, String signalg, String template) throws InvalidKeyException,
         NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
         OperatorCreationException, IOException {
      PrivateKey privateKey = pair.getPrivate();
      PublicKey publicKey = pair.getPublic();
      X500NameBuilder x500NameBuild = new X500NameBuilder();
      // A null or empty subject leaves an empty X.500 name in the request, not an error.
      X500Name x500Name = x500NameBuild.build();
      if (!StringUtils.isEmpty(subject)) {
         x500Name = new X500Name(subject);
      }
      PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(
            x500Name, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));

      ExtensionsGenerator extGen = new ExtensionsGenerator();
      // The template extension is marked critical and its value is encoded as an IA5String.
      extGen.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2"), true, new DERIA5String(template));
      builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
            extGen.generate());
      
      JcaContentSignerBuilder jcaContentSignerBuilder = new JcaContentSignerBuilder(signalg);
      jcaContentSignerBuilder.setProvider(JCA.getBouncyCastleProviderName());
      ContentSigner contentSigner = jcaContentSignerBuilder.build(privateKey);
      
      return builder.build(contentSigner);
   }
   
   /**
    * Convenience method which loads a new keystore, adds a certificate and returns the keystore
    *
    * @param kp
    * @param cert
    * @param alias
    * @param keyStorePassword
    * @return
    * @throws KeyStoreException
    * @throws NoSuchAlgorithmException
    * @throws CertificateException
    * @throws IOException
    */
   public KeyStore addCertificateToKeystore(KeyPair kp, X509Certificate cert, String alias, KeyStore.PasswordProtection keyStorePassword)
         throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
      // A null keystore makes the overload below create a fresh BCFKS store.
      return addCertificateToKeystore(null, kp, cert, alias, keyStorePassword);
   }
   
   /**
    * Adds a certificate to an existing keystore, additional certs are added to form
    * a cert chain.  If a keystore is passed in used the same keystore returned.
    * If a keystore is not specified then a new keystore is created.
    *
    * @param ks
    * @param kp
    * @param cert
    * @param alias
    * @param keyStorePassword
    * @return
    * @throws KeyStoreException
    * @throws NoSuchAlgorithmException
    * @throws CertificateException
    * @throws IOException
    */
   public KeyStore addCertificateToKeystore(KeyStore ks, KeyPair kp, X509Certificate cert, String alias,
         KeyStore.PasswordProtection keyStorePassword)
         throws KeyStoreException,
         NoSuchAlgorithmException, CertificateException, IOException {
      
      // The store must be loaded before use. Loading with a null stream and null password
      // initialises it empty.
      if (ks == null) {
         ks = JCA.newKeyStore("BCFKS");
         ks.load(null, null);
      }

      // An existing chain for the alias is kept, and the new certificate is appended at its end.
      // Because chain[0] stays first, getKeyPairFromKeyStore keeps taking the public key from the
      // first certificate ever added.
      Certificate[] ca = ks.getCertificateChain(alias);
      if (ca != null && ca.length != 0) {
         /* append cert to chain */
         ca = ArrayUtils.addAll(ca, cert);
      } else {
         ca = new Certificate[] { cert };
      }
      // Replaces the whole entry, so the private key from kp overwrites any key already stored
      // under the alias.
      ks.setKeyEntry(alias, kp.getPrivate(), keyStorePassword.getPassword(), ca);
      return ks;
   }
   
   /**
    * Removes one certificate from the alias's chain, matched by equals, and rewrites the entry. A
    * certificate not in the chain changes nothing. A missing alias or non-key entry throws.
    */
   public void deleteCertificateFromKeyStore(KeyStore ks, String alias, Certificate cert,
         KeyStore.PasswordProtection keyStorePassword) throws KeyStoreException,
         UnrecoverableEntryException,
         NoSuchAlgorithmException {
      KeyStore.Entry entry = ks.getEntry(alias, keyStorePassword);
      if (entry instanceof KeyStore.PrivateKeyEntry) {
         KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
         Certificate[] chain = pke.getCertificateChain();
         int index = ArrayUtils.indexOf(chain, cert);
         if (index != ArrayUtils.INDEX_NOT_FOUND) {
            // Only the first matching occurrence is removed.
            chain = ArrayUtils.removeElement(chain, cert);
            if (!ArrayUtils.isEmpty(chain)) {
               ks.setKeyEntry(alias, pke.getPrivateKey(), keyStorePassword.getPassword(), chain);
            } else {
               // Removing the last certificate would delete the entry
               // together with its private key.
               log.info("Skip to delete the certificate in " + alias
                     + " to avoid deleting private key.");
            }
         }
      } else {
         throw new KeyStoreException("Entry is not a private key entry");
      }
   }
   
   /**
    * Drops the alias with its whole chain and private key.
    */
   public void deleteCertificatesFromKeyStore(KeyStore ks, String alias) throws KeyStoreException {
      ks.deleteEntry(alias);
   }
   
   /**
    * Generate a certificate based on a keypair and a validity interval.
    *
    * @param dn
    * @param pair
    * @param interval
    * @param intervalUnits
    * @return
    * @throws GeneralSecurityException
    * @throws IOException
    */
   public X509Certificate generateCertificate(String dn, KeyPair pair, int interval, TimeUnit intervalUnits)
         throws GeneralSecurityException, IOException {
      Date from = new Date();
      Date to = new Date(from.getTime() + intervalUnits.toMillis(interval));

      return generateCertificateWithValidity(dn, pair, from, to, SIGNING_ALGORITHM);
   }
   
   private X509Certificate generateCertificateWithValidity(String dn, KeyPair pair, Date from,
         Date to, String algorithm) throws GeneralSecurityException, IOException {
      X500Name dnName = new X500Name(dn);
      // Self-signed v1 certificate: issuer and subject are the same name
      X509v1CertificateBuilder certBuilder = new X509v1CertificateBuilder(dnName, BigInteger
            .valueOf(System.currentTimeMillis()), from, to, dnName, SubjectPublicKeyInfo
            .getInstance(pair.getPublic().getEncoded()));
      ContentSigner signer = null;

      try {
         signer = new JcaContentSignerBuilder(algorithm).setProvider(
               JCA.getBouncyCastleProviderName()).build(pair.getPrivate());
      } catch (OperatorCreationException e) {
         log.error("Could not create Content Signer" + e);
      }

      X509CertificateHolder certHolder = certBuilder.build(signer);
      return new JcaX509CertificateConverter()
            .setProvider(JCA.getBouncyCastleProviderName()).getCertificate(certHolder);
   }
   
   public KeyPair generateKeypair() throws NoSuchAlgorithmException {
      return generateKeypair(KEY_SIZE);
   }
   
   /**
    * Generates a keypair of the default {@link #KEYPAIR_ALGORITHM}
    *
    * @return
    * @throws NoSuchAlgorithmException
    */
   public KeyPair generateKeypair(int keySize) throws NoSuchAlgorithmException {
      
      KeyPairGenerator keyGen = JCA.newKeyPairGenerator(KEYPAIR_ALGORITHM);
      
      keyGen.initialize(keySize, JCA.newSecureRandom());
      return keyGen.generateKeyPair();
   }
   
   /**
    * Retrieves a certificate chain from the given alias. Throws an exception if
    * there are no certificates associated with the alias.
    *
    * @param ks
    * @param alias
    * @return
    * @throws KeyStoreException
    */
   @Override
   public Certificate[] getCertificatesFromKeystore(KeyStore ks, String alias) throws KeyStoreException {
      // getCertificateChain returns null for a missing alias or a certificate-only entry. Only
      // that null case is reported as an error.
      Certificate[] ca = ks.getCertificateChain(alias);
      if (ca == null) {
         throw new KeyStoreException("Expected 1 certificate in store, found none");
      }
      return ca;
   }
   
   @Override
   public KeyPair getKeyPairFromKeyStore(KeyStore ks, String alias,
         KeyStore.PasswordProtection keyStorePassword) throws KeyStoreException,
         NoSuchAlgorithmException, UnrecoverableEntryException {
      KeyStore.Entry entry = ks.getEntry(alias, keyStorePassword);
      if (entry instanceof KeyStore.PrivateKeyEntry) {
         KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
         Certificate[] chain = pke.getCertificateChain();
         if (chain == null || chain.length == 0) {
            throw new KeyStoreException("No existing certificates in keystore for alias " + alias);
         }
         // The public key always comes from the first certificate of the chain.
         Certificate cert = chain[0];
         return new KeyPair(cert.getPublicKey(), pke.getPrivateKey());
      } else {
         throw new KeyStoreException("Entry is not a private key entry");
      }
   }
   
   /**
    * Find out if the alias exists in the KeyStore
    *
    * @param ks
    * @param alias
    * @return
    * @throws KeyStoreException 
    */
   @Override
   public boolean hasCertificate(KeyStore ks, String alias) throws KeyStoreException {
      return ks.containsAlias(alias);
   }
   
   /**
    * Relabels an alias in a keystore
    *
    * @param ks
    * @param fromAlias
    * @param toAlias
    * @param keyStorePassword
    * @throws KeyStoreException
    * @throws UnrecoverableEntryException
    * @throws NoSuchAlgorithmException
    */
   public void moveCertificateToAlias(KeyStore ks, String fromAlias, String toAlias,
         KeyStore.PasswordProtection keyStorePassword) throws KeyStoreException,
         UnrecoverableEntryException,
         NoSuchAlgorithmException {
      if (!ks.containsAlias(fromAlias)) {
         throw new KeyStoreException("No entry with alias" + fromAlias + " exists in keystore");
      }
      
      // The new alias is written before the old one is deleted, so a failing setEntry leaves the
      // original entry in place. An existing entry under toAlias is overwritten.
      KeyStore.Entry entry = ks.getEntry(fromAlias, keyStorePassword);
      ks.setEntry(toAlias, entry, keyStorePassword);
      ks.deleteEntry(fromAlias);
   }
   
   @Override
   public KeyStore readKeyStoreFromFile(Path path, KeyStore.PasswordProtection keyStorePassword) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
      try {
         KeyStore ks = JCA.newKeyStore("BCFKS");
         try (InputStream in = Files.newInputStream(path)) {
            ks.load(in, keyStorePassword.getPassword());
         }
         return ks;
      } catch (Exception e) {
         log.error("Failed to read KeyStore from file: " + e.getMessage(), e);
         throw e;
      }
   }
   
   /**
    * Write the keystore to file.
    */
   public boolean writeKeyStoreToFile(KeyStore ks, KeyStore.PasswordProtection keyStorePassword,
         Path path) {
      // Opens with default options, so an existing file is truncated before the store is written.
      // Failures are logged and reported as false, not thrown.
      try (OutputStream out = Files.newOutputStream(path)) {
         ks.store(out, keyStorePassword.getPassword());
         return true;
      } catch (Exception e) {
         log.error("Failed to write KeyStore to file: " + e.getMessage(), e);
         return false;
      }
   }
   
}

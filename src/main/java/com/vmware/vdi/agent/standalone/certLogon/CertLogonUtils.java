/*
 * Keeps certificate logon contexts per desktop and performs the related key work.
 * CreateLogonContext registers a CertStruct under a random PIN. It then either reuses a
 * still-valid certificate cached in the in-memory key store and returns null, or builds a key pair
 * and returns a base64 CSR body. StoreCertificate later takes the issued certificate by the
 * context's UUID, records it as PKCS#11-style attributes and adds key and certificate to the key
 * store. sign then signs data with the key stored for that context. Callers share the one instance
 * from getInstance, and the methods that read or change the PIN map are synchronized.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import static com.vmware.vdi.agent.standalone.certLogon.Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_BOOL;
import static com.vmware.vdi.agent.standalone.certLogon.Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ENCODED;
import static com.vmware.vdi.agent.standalone.certLogon.Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_STRING;
import static com.vmware.vdi.agent.standalone.certLogon.Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ULONG;

import com.vmware.vdi.agent.standalone.utility.CertificateUtilsForLinuxAgent;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonutils.JCA;
import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * @brief Cert logon utils including:generate CSR,Store Certificate and do Sign operation
 *
 */
public class CertLogonUtils {
   private static Logger log = Logger.getLogger(CertLogonUtils.class);
   /**
    * Length passed to Utils.generateRandomString for both the map PINs and the key store password.
    */
   public static final int VMW_PIN_CODE_LENGTH = 8;

   private String platform;
   private CertificateUtilsForLinuxAgent certificateUtils;
   /**
    * Created eagerly when the class loads, so the key store password is fixed for the life of the
    * process.
    */
   private static final CertLogonUtils instance = new CertLogonUtils("Linux");
   /**
    * Stays null until the first StoreCertificate stores whatever addCertificateToKeystore returns.
    * CreateLogonContext checks it for null, and sign reads keys from it.
    */
   private KeyStore ks = null;
   /**
    * Random per instance and never exposed, so entries in the key store can only be read back
    * through this object.
    */
   private String keyStorePassword;

   /**
    * One logon context for one desktop: the user DN, the UUID used as the SSO id, the key length
    * and the two PKCS#11-style objects, each built at most once.
    */
   class CertStruct {
      long desktopId;
      String userDn;
      String uuid;
      KeyPair keypair;
      int keyLength;
      Pkcs11Object certObject;
      Pkcs11Object privateObject;

      public CertStruct(long desktopId, String userDn, String uuid, int keyLength) {
         this.desktopId = desktopId;
         this.userDn = userDn;
         this.uuid = uuid;
         this.keyLength = keyLength;
      }

      /**
       * Builds the certificate attribute list only on the first call; later calls keep the
       * existing object and only log. Subject, issuer, serial and value are DER bytes encoded in
       * base64.
       */
      protected void storeCertObj(X509Certificate cert) throws Exception {
         if (certObject == null) {
            List<Pkcs11Attribute> certAttrList = new ArrayList<Pkcs11Attribute>();

            Pkcs11Attribute attr = new Pkcs11Attribute("CKA_CLASS", PKCS11ATTRTYPE_ULONG);
            attr.setValue(1);
            certAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_CERTIFICATE_TYPE", PKCS11ATTRTYPE_ULONG);
            attr.setValue(0);
            certAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_ID", PKCS11ATTRTYPE_ULONG);
            attr.setValue(0);
            certAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_TOKEN", PKCS11ATTRTYPE_BOOL);
            attr.setValue(true);
            certAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_LABEL", PKCS11ATTRTYPE_STRING);
            attr.setValue("vmware view certificate");
            certAttrList.add(attr);
            attr = new Pkcs11Attribute("CKA_SUBJECT", PKCS11ATTRTYPE_ENCODED);
            X500Principal principal = cert.getSubjectX500Principal();
            attr.setValue(Base64.encodeBase64String(principal.getEncoded()));
            certAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_ISSUER", PKCS11ATTRTYPE_ENCODED);
            principal = cert.getIssuerX500Principal();
            attr.setValue(Base64.encodeBase64String(principal.getEncoded()));
            certAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_NETSCAPE_EMAIL", PKCS11ATTRTYPE_STRING);
            attr.setValue("cert.user@mail.example");
            certAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_SERIAL_NUMBER", PKCS11ATTRTYPE_ENCODED);
            // Wraps the serial as an ASN.1 INTEGER so the attribute holds full DER. For example,
            // serial 5 becomes the bytes 02 01 05 before base64.
            ASN1Integer derSerialNumber = new ASN1Integer(cert.getSerialNumber());
            String serialNumber = Base64.encodeBase64String(derSerialNumber.getEncoded("DER"));
            attr.setValue(serialNumber);
            certAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_VALUE", PKCS11ATTRTYPE_ENCODED);
            String encodedCert = Base64.encodeBase64String(cert.getEncoded());
            attr.setValue(encodedCert);
            certAttrList.add(attr);

            certObject = new Pkcs11Object(certAttrList);
         } else {
            log.warn(Utils.logFormat(desktopId, "cert object is already in cert struct"));
         }
      }

      /**
       * Also keeps the key pair, which StoreCertificate needs to add the certificate to the key
       * store. The private key must implement RSAKey, or the cast below throws ClassCastException.
       */
      protected void storePrivKeyObj(KeyPair keypair) throws Exception {
         if (privateObject == null) {
            this.keypair = keypair;
            List<Pkcs11Attribute> privateAttrList = new ArrayList<Pkcs11Attribute>();

            Pkcs11Attribute attr = new Pkcs11Attribute("CKA_CLASS", PKCS11ATTRTYPE_ULONG);
            attr.setValue(3);
            privateAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_SIGN", PKCS11ATTRTYPE_BOOL);
            attr.setValue(true);
            privateAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_KEY_TYPE", PKCS11ATTRTYPE_ULONG);
            attr.setValue(0);
            privateAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_TOKEN", PKCS11ATTRTYPE_BOOL);
            attr.setValue(true);
            privateAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_PRIVATE", PKCS11ATTRTYPE_BOOL);
            attr.setValue(true);
            privateAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_MODULUS", PKCS11ATTRTYPE_ENCODED);
            PrivateKey privKey = keypair.getPrivate();
            BigInteger modulus = ((RSAKey) privKey).getModulus();
            log.info("modulus length is " + modulus.bitLength());
            // Copies bitLength/8 bytes starting at offset 1 to skip the sign byte. For a 2048-bit
            // modulus, toByteArray gives 257 bytes with a leading 0x00, and the attribute gets the
            // remaining 256.
            byte[] modulus_b = new byte[modulus.bitLength() / 8];
            System.arraycopy(modulus.toByteArray(), 1, modulus_b, 0, modulus.bitLength() / 8);
            String modulusAttr = Base64.encodeBase64String(modulus_b);
            attr.setValue(modulusAttr);
            privateAttrList.add(attr);

            attr = new Pkcs11Attribute("CKA_ID", PKCS11ATTRTYPE_ULONG);
            attr.setValue(0);
            privateAttrList.add(attr);

            privateObject = new Pkcs11Object(privateAttrList);
         } else {
            log.warn(Utils.logFormat(desktopId, "private key object is already in cert struct"));
         }
      }
   }

   /**
    * Keyed by random PIN. Lookups by desktop id or UUID scan the values and take the first match.
    */
   private HashMap<String, CertStruct> certStructMap = new HashMap<String, CertStruct>();

   public static CertLogonUtils getInstance() {
      return instance;
   }

   private CertLogonUtils(String platform) {
      this.platform = platform;
      log.debug("Create CertLogonHanlder for " + this.platform);
      certificateUtils = CertificateUtilsForLinuxAgent.getInstance();
      keyStorePassword = Utils.generateRandomString(VMW_PIN_CODE_LENGTH);
   }

   /**
    * Draws new PINs until one is not already a key, so an existing context is never overwritten. A
    * null struct is ignored.
    */
   private synchronized void insertCertStruct(CertStruct certStruct) {
      if (certStruct == null) {
         return;
      }
      String pin = Utils.generateRandomString(VMW_PIN_CODE_LENGTH);
      while (certStructMap.containsKey(pin)) {
         pin = Utils.generateRandomString(VMW_PIN_CODE_LENGTH);
      }
      certStructMap.put(pin, certStruct);
   }

   /**
    * The ssoid must be the UUID of a context made by CreateLogonContext; otherwise the method only
    * logs and returns. certStr is the bare base64 body without PEM armour.
    */
   public void StoreCertificate(String certStr, String ssoid) throws IOException, CertificateException, Exception {
      Object certHolder;
      CertStruct currentCertStruct = findCertStructByUuid(ssoid);
      if (currentCertStruct == null) {
         log.error("Failed to store certificate for sso id " + ssoid + ", cert struct doesn't exist");
         return;
      }
      // Adds the PEM header and footer that PEMParser needs, which is the reverse of the stripping
      // done to the CSR in CreateLogonContext.
      certStr = "-----BEGIN CERTIFICATE-----\n" + certStr;
      certStr += "\n" + "-----END CERTIFICATE-----";
      Reader reader = new StringReader(certStr);
      PEMParser pemParser = new PEMParser(reader);
      try {
         certHolder = pemParser.readObject();
      } catch (Exception e) {
         throw e;
      } finally {
         pemParser.close();
      }
      // The parsed object is cast to X509CertificateHolder, so input of any other PEM type throws
      // ClassCastException here.
      X509Certificate cert = new JcaX509CertificateConverter().setProvider(JCA.getBouncyCastleProviderName())
         .getCertificate((X509CertificateHolder) certHolder);
      currentCertStruct.storeCertObj(cert);
      String alias = getAliasName(currentCertStruct.userDn, currentCertStruct.keyLength);
      KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(keyStorePassword.toCharArray());
      // Checked after storeCertObj, so the certificate attribute object is already recorded even
      // when this returns without touching the key store.
      if (currentCertStruct.keypair == null) {
         log.error("Failed to store certificate for sso id " + ssoid + ", can't find keypair");
         return;
      }
      // Reassigns ks because a new store may be returned, which is how the first call replaces the
      // initial null.
      ks = certificateUtils.addCertificateToKeystore(ks, currentCertStruct.keypair, cert, alias,
         passwordProtection);
   }

   /**
    * Treats a certificate as usable only between notBefore and ten minutes before notAfter. For
    * example, with notAfter at 12:00 the check fails from 11:50 on.
    */
   private boolean checkCertValid(Certificate cert) {
      Date notAfter = ((X509Certificate) cert).getNotAfter();
      Calendar cld = Calendar.getInstance();
      cld.setTime(notAfter);
      cld.add(Calendar.MINUTE, -10);
      notAfter = cld.getTime();
      Date now = new Date();
      if (now.before(notAfter) && now.after(((X509Certificate) cert).getNotBefore())) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Accepts SHA1, SHA256, SHA384 or SHA512 in any case and appends withRSA to the name as given,
    * so "sha256" becomes "sha256withRSA". Any other name gives null.
    */
   private String getAlgName(String algName) throws Exception {
      String alg = null;
      if (algName.equalsIgnoreCase("SHA1") || algName.equalsIgnoreCase("SHA256") ||
          algName.equalsIgnoreCase("SHA384") || algName.equalsIgnoreCase("SHA512")) {
         alg = algName + "withRSA";
      } else {
         log.error("Not supported Algorithm:" + algName);
         return null;
      }
      return alg;
   }

   /**
    * Returns the UUID of the first context found for the desktop, or null after logging.
    */
   public synchronized String getUUID(long desktopId) {
      for (CertStruct item : certStructMap.values()) {
         if ((item != null) && (item.desktopId == desktopId)) {
            return item.uuid;
         }
      }
      log.warn(Utils.logFormat(desktopId, "Failed to get Cert UUID"));
      return null;
   }

   /**
    * Returns the map key, which is the PIN, of the first context found for the desktop, or null.
    */
   public synchronized String getPin(long desktopId) {
      for (Map.Entry<String, CertStruct> entry : certStructMap.entrySet()) {
         CertStruct item = entry.getValue();
         if ((item != null) && (item.desktopId == desktopId)) {
            return entry.getKey();
         }
      }
      log.warn(Utils.logFormat(desktopId, "Failed to get Cert PIN"));
      return null;
   }

   /**
    * Returns null for an unknown PIN, including null.
    */
   public synchronized CertStruct getCertStruct(String pin) {
      if (certStructMap.containsKey(pin)) {
         return certStructMap.get(pin);
      }
      log.warn("Failed to find cert struct with pin");
      return null;
   }

   private synchronized CertStruct findCertStructByUuid(String uuid) {
      if (uuid == null) {
         return null;
      }
      for (CertStruct item : certStructMap.values()) {
         if ((item != null) && (item.uuid != null) && (item.uuid.equals(uuid))) {
            return item;
         }
      }
      return null;
   }

   /**
    * True only once a certificate object has been stored, either from the key store cache or
    * through StoreCertificate.
    */
   public synchronized boolean checkCertStructByDesktopId(long desktopId) {
      Iterator<Map.Entry<String, CertStruct>> iter = certStructMap.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry<String, CertStruct> entry = iter.next();
         CertStruct certStruct = entry.getValue();
         if ((certStruct != null) && (certStruct.desktopId == desktopId) && (certStruct.certObject != null)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Removes only the first matching entry. CreateLogonContext calls this before each insert,
    * which keeps one context per desktop on that path.
    */
   public synchronized void removeCertStructByDesktopId(long desktopId) {
      Iterator<Map.Entry<String, CertStruct>> iter = certStructMap.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry<String, CertStruct> entry = iter.next();
         CertStruct certStruct = entry.getValue();
         if ((certStruct != null) && (certStruct.desktopId == desktopId)) {
            iter.remove();
            break;
         }
      }
   }

   /**
    * For example, DN "CN=u" with key size 2048 gives "Cert_CN=u_2048". StoreCertificate,
    * CreateLogonContext and sign all derive the same alias this way.
    */
   private String getAliasName(String userDn, int keySize) {
      return "Cert_" + userDn + '_' + keySize;
   }

   /**
    * Returns null when inputs are missing, when a cached certificate is still valid (no CSR
    * needed) or when the algorithm is unsupported. Otherwise it returns the CSR as base64 without
    * headers or line breaks.
    */
   public String CreateLogonContext(long desktopId, String userDn, Map<String, String> certData)
               throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException,
               OperatorCreationException, IOException, KeyStoreException, UnrecoverableEntryException, Exception {
      if (certData == null) {
         log.warn(Utils.logFormat(desktopId, "CertLogon failed, cert data is null in session."));
         return null;
      }
      if (userDn == null) {
         log.warn(Utils.logFormat(desktopId, "CertLogon failed, userDn is null in session."));
         return null;
      }
      // Drops any earlier context for this desktop, so its old PIN and UUID stop resolving.
      removeCertStructByDesktopId(desktopId);

      // Random UUID identifying this logon context
      String uuid = UUID.randomUUID().toString();

      // Get key length from cert data
      KeyPair keypair = null;
      // Integer.parseInt throws NumberFormatException when KEYLENGTH is absent or not numeric.
      int keySize = Integer.parseInt(certData.get("KEYLENGTH"));
      String algName = certData.get("ALGORITHMNAME");
      String templateName = certData.get("TEMPLATENAME");
      CertStruct currentCertStruct = new CertStruct(desktopId, userDn, uuid, keySize);
      // Inserted before the key work, so the context stays in the map even if a later step returns
      // null or throws.
      insertCertStruct(currentCertStruct);
      // Generate alias in format of "Cert_userDn_keySize"
      String alias = getAliasName(userDn, keySize);

      if ((ks != null) && ks.containsAlias(alias)) {
         keypair = certificateUtils.getKeyPairFromKeyStore(ks, alias,
                                                 new KeyStore.PasswordProtection(keyStorePassword.toCharArray()));
         Certificate[] certs = ks.getCertificateChain(alias);
         for (int i = 0; (certs != null) && (i < certs.length); i++) {
            if (checkCertValid(certs[i])) {
               currentCertStruct.storePrivKeyObj(keypair);
               currentCertStruct.storeCertObj((X509Certificate) certs[i]);
               // A valid cached certificate needs no CSR
               return null;
            } else {
               // Deletes each certificate that fails the validity check. When the last one in the
               // chain fails, all certificates under the alias are deleted instead. The cached key
               // pair is still used for the new CSR.
               if (i < (certs.length - 1)) {
                  certificateUtils.deleteCertificateFromKeyStore(ks, alias, certs[i],
                                                 new KeyStore.PasswordProtection(keyStorePassword.toCharArray()));
               } else {
                  certificateUtils.deleteCertificatesFromKeyStore(ks, alias);
               }
            }
         }
      } else {
         keypair = certificateUtils.generateKeypair(keySize);
      }
      // Reached with the key pair from the key store, when no cached certificate was valid, or
      // with a newly generated one.
      currentCertStruct.storePrivKeyObj(keypair);

      // generate CSR
      String fullAlgName = getAlgName(algName);
      if (fullAlgName == null) {
         log.error(Utils.logFormat(desktopId, "CertLogon failed, unsupport algorithm " + algName));
         return null;
      }
      PKCS10CertificationRequest csr = CertificateUtilsForLinuxAgent.generateCertificateSigningRequest(null,
                                         keypair, fullAlgName, templateName);
      // JcaPEMWrite just make CSR string to PEM format
      StringWriter str = new StringWriter();
      JcaPEMWriter pemWriter = new JcaPEMWriter(str);
      pemWriter.writeObject(csr);
      pemWriter.close();
      String csrstring = str.toString();
      // Line breaks are removed first, then the header and footer, leaving only the base64 body of
      // the PEM.
      csrstring = csrstring.replaceAll("\r|\n", "");
      csrstring = csrstring.replaceAll("-----BEGIN CERTIFICATE REQUEST-----", "");
      csrstring = csrstring.replaceAll("-----END CERTIFICATE REQUEST-----", "");
      return csrstring;
   }

   /*
    * Get cert object and/or privateKey object
    */
   public List<Pkcs11Object> getObjects(CertStruct certStruct, boolean isPrivate) {
      List<Pkcs11Object> objectList = new ArrayList<Pkcs11Object>();
      // A null struct gives null rather than an empty list. The certificate object, when present,
      // always comes before the private key object.
      if (certStruct == null) {
         log.error("current cert struct is null");
         return null;
      }
      if (certStruct.certObject != null) {
         objectList.add(certStruct.certObject);
      }
      if (isPrivate && certStruct.privateObject != null) {
         objectList.add(certStruct.privateObject);
      }
      return objectList;
   }

   /*
    * Get all cert/keys from cert struct map and return the Pkcs11 object list
    */
   public synchronized List<Pkcs11Object> getAllObjects(boolean isPrivate) {
      // Returns null, not an empty list, when no context exists. Otherwise objects are collected
      // from every non-null context in map order.
      if (certStructMap.isEmpty()) {
         log.info("Failed to get cert objects, the cert struct map is empty.");
         return null;
      }
      List<Pkcs11Object> objectList = new ArrayList<Pkcs11Object>();
      for (CertStruct item : certStructMap.values()) {
         if (item != null) {
            objectList.addAll(getObjects(item, isPrivate));
         }
      }
      return objectList;
   }

   /**
    * rawData is base64-encoded input and mechanism is a JCA signature name resolved through the
    * Bouncy Castle provider. The result is the signature encoded in base64.
    */
   public String sign(String rawData, int privateKeyHandler, String mechanism, CertStruct certStruct) throws Exception {
      Key key;
      // Requires storePrivKeyObj to have run for this context, and the caller's handle must equal
      // the private object's id.
      if (certStruct.privateObject.getId() != privateKeyHandler) {
         throw new Exception("PrivateKeyHandler " + privateKeyHandler + " is not same as privateObject " +
                              certStruct.privateObject.getId());
      }
      // Requires StoreCertificate, or an earlier cached entry, to have put the key under this
      // context's alias with the instance password.
      key = ks.getKey(getAliasName(certStruct.userDn, certStruct.keyLength), keyStorePassword.toCharArray());
      if (key instanceof PrivateKey == false) {
         log.error("key not a instanceof PrivateKey");
         throw new Exception("key is not a private key");
      }
      Signature signature = Signature.getInstance(mechanism, JCA.getBouncyCastleProviderName());
      signature.initSign((PrivateKey) key);
      // The decoded bytes of rawData, not the base64 text, are what get signed.
      signature.update(Base64.decodeBase64(rawData));
      return new String(Base64.encodeBase64String(signature.sign()));
   }
}

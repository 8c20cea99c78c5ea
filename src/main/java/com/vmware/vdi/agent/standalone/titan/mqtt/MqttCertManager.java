/*
 * Manages the key material an MQTT client uses for TLS: it generates an RSA key pair and a PEM
 * certificate signing request, posts that request as JSON with a VM id and one-time code, and
 * stores returned certificates in a BCFKS keystore written to disk. The constructor loads the
 * keystore from a fixed path or creates an empty one. That single keystore instance is shared by
 * getKeyPair, addCertificate and the key and trust manager factories, so each of them sees
 * whatever the last load or add left. A failed load leaves the keystore null, after which
 * addCertificate returns false and getKeyPair returns null.
 */
package com.vmware.vdi.agent.standalone.titan.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vdi.agent.standalone.utility.CertificateUtilsForLinuxAgent;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.commonutils.JCA;
import com.vmware.vdi.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class MqttCertManager {
   private static final Logger log = Logger.getLogger(MqttCertManager.class);
   private static final String MQTT_KEYSTORE_PATH = "/etc/vmware/jms/mqtt.agent";
   private static final int DEFAULT_KEY_SIZE = 2048;
   private static final int DEFAULT_CERT_INTERVAL = 365;
   private static final String DEFAULT_KEY_ALGORITHM = "RSA";
   private static final String DEFAULT_SIGN_ALGORITHM = "SHA256withRSA";
   private static final String CLIENT_KEY_ALIAS = "client-key";
   private static final int TIMEOUT_MILLISEC = 5000;
   private CertificateUtilsForLinuxAgent certificateUtils;
   /**
    * Null until loaded, and null again after any failed load; the public methods check or rely on
    * this field.
    */
   private KeyStore keyStore = null;
   /**
    * The same password protects the keystore file and the private key entry under client-key.
    */
   private KeyStore.PasswordProtection keyStorePassword = null;

   /**
    *  MqttCertManager constructor
    */
   public MqttCertManager(KeyStore.PasswordProtection keyStorePassword) {
      certificateUtils = CertificateUtilsForLinuxAgent.getInstance();
      // This password will be used to encrypt the private key in the keyStore
      this.keyStorePassword = keyStorePassword;
      // Loading reads the file through certificateUtils using keyStorePassword, so both fields
      // must be assigned before this call.
      loadKeyStore();
   }

   /**
    *  Returns the path to MqttKeyStore
    */
   public String getPath() {
      return MQTT_KEYSTORE_PATH;
   }

   /**
    * Generate a keypair
    */
   public KeyPair generateKeypair() throws NoSuchAlgorithmException {
      // Key size is fixed at 2048 bits; the key type is chosen inside the utility.
      KeyPair clientKeyPair = certificateUtils.generateKeypair(DEFAULT_KEY_SIZE);
      return clientKeyPair;
   }

   /**
    * Generate a CSR string
    * @throws OperatorCreationException
    * @throws IOException
    */
   public String generateCSRString(String identity, KeyPair keyPair) throws OperatorCreationException, IOException {
      // The identity is used unescaped as the whole distinguished name, so an identity of vm-42
      // gives the subject CN=vm-42.
      String principal = "CN=" + identity;
      PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(principal), keyPair.getPublic());
      JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(DEFAULT_SIGN_ALGORITHM);
      // The request is signed with the pair's own private key, and SHA256withRSA requires that key
      // to be RSA.
      ContentSigner signer = csBuilder.build(keyPair.getPrivate());
      PKCS10CertificationRequest csr = p10Builder.build(signer);
      return convertCsrToString(csr);
   }

   /**
    * A simple string converter for PKCS10CertificationRequest
    * @throws IOException
    */
   private String convertCsrToString(PKCS10CertificationRequest csr) throws IOException {
      StringWriter writer = new StringWriter();
      JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
      pemWriter.writeObject(csr);
      // Closing flushes the PEM text into the StringWriter, so reading the writer before this
      // could return partial output.
      pemWriter.close();
      return writer.toString();
   }

   /**
    * Loads MqttKeyStore from the given location, or creates an empty one
    */
   public void loadKeyStore(String filePaths) {
      Path ksFilePath = Paths.get(filePaths);
      try {
         // Only an existing regular file is read; a missing path or a directory falls through to
         // creating an empty store.
         if (ksFilePath.toFile().exists() && ksFilePath.toFile().isFile()) {
            keyStore = certificateUtils.readKeyStoreFromFile(ksFilePath, keyStorePassword);
         }
         // Also covers the reader returning null. If the file is absent and a keystore from an
         // earlier call is still held, that one is kept.
         if (keyStore == null) {
            // Create a new KeyStore
            keyStore = JCA.newKeyStore("BCFKS");
            // Loading with null input initializes an empty keystore, which must happen before any
            // entry can be set or queried.
            keyStore.load(null, null);
         }
      } catch (Exception e) {
         log.error("Failed to load KeyStore from " + filePaths + ", error: " + e.getMessage());
         keyStore = null;
      }
   }

    /**
    * Loads MqttKeyStore from defined location
    */
   public void loadKeyStore() {
      loadKeyStore(MQTT_KEYSTORE_PATH);
   }

   /**
    * Return MqttKeyStore
    */
   public KeyStore getKeyStore() {
      return keyStore;
   }

   /**
    * Return the keyPair of Mqtt client
    */
   public KeyPair getKeyPair() {
      KeyPair keypair = null;
      try {
         // Checking the alias first makes an empty keystore give null instead of an exception.
         if (keyStore != null && keyStore.containsAlias(CLIENT_KEY_ALIAS)) {
            keypair = certificateUtils.getKeyPairFromKeyStore(keyStore, CLIENT_KEY_ALIAS, keyStorePassword);
         }
      } catch (Exception e) {
          // Failures are logged only at debug level, and the caller gets null, just as when no
          // entry exists.
          log.debug("Failed to get Key Pair from Mqtt KeyStore, error: " + Utils.printExceptionStack(e));
      }
      return keypair;
   }

   /**
    * Load Certificates from Certificate chain string into a list
    */
   public List<Certificate> loadCertificateChain(String certificateChain) throws Exception {
      Collection<? extends Certificate> certificates = null;
      InputStream stream = new ByteArrayInputStream(certificateChain.getBytes());
      // Every certificate in the concatenated input is parsed, in input order.
      certificates = CertificateFactory.getInstance("X.509").generateCertificates(stream);
      return Arrays.asList(certificates.toArray(new Certificate[certificates.size()]));
   }

   /**
    * Add client key, client certificate chain and CA certificates to the KeyStore
    */
   public boolean addCertificate(
         String caCrt,
         String clientCrt,
         PrivateKey clientKey,
         String keyStorePath) {
      if (keyStore == null) {
         return false;
      }
      try {
         List<Certificate> caCerts = loadCertificateChain(caCrt);
         List<Certificate> clientCerts = loadCertificateChain(clientCrt);
         // Replaces any earlier client-key entry. The key is protected with the keystore password,
         // which getKeyManagerFactory later uses to unlock it.
         keyStore.setKeyEntry(
            CLIENT_KEY_ALIAS,
            clientKey,
            keyStorePassword.getPassword(),
            clientCerts.toArray(new Certificate[clientCerts.size()]));
         // CA certificates get indexed aliases; for example, three CAs become ca-0, ca-1 and ca-2.
         // Entries from an earlier, longer chain with higher indexes are left in place.
         for (int i = 0; i < caCerts.size(); i++) {
            keyStore.setCertificateEntry("ca-" + i, caCerts.get(i));
         }
         // The in-memory keystore is already changed at this point, even if writing the file
         // fails.
         if (certificateUtils.writeKeyStoreToFile(keyStore, keyStorePassword, Paths.get(keyStorePath))) {
            return true;
         } else {
            return false;
         }
      } catch (Exception e) {
         // Parse or keystore errors are logged and reported as false.
         log.error("Failed to add certificates to KeyStore: " + e.getMessage(), e);
      }
      return false;
   }

   /**
    * Same as the four-argument form, but writes to the default keystore path.
    */
   public boolean addCertificate(
         String caCrt,
         String clientCrt,
         PrivateKey clientKey) {
      return addCertificate(caCrt, clientCrt, clientKey, MQTT_KEYSTORE_PATH);
   }

   /**
    * Return KeyManager Factory
    * @return KeyManagerFactory
    */
   public KeyManagerFactory getKeyManagerFactory()
         throws Exception {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // Unlocks key entries with the keystore password, matching how addCertificate stored the
      // client key.
      kmf.init(keyStore, keyStorePassword.getPassword());
      return kmf;
   }

   /**
    * Return Trust Manager Factory
    */
   public TrustManagerFactory getTrustManagerFactory()
         throws Exception {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Trust comes from the certificate entries in this keystore, such as the ca-N aliases added
      // by addCertificate.
      tmf.init(keyStore);
      return tmf;
   }

   /**
   * Make a POST request to Credentials Hub
   */
   public String makeCredentialsPost(String url, String vmId, String otp, String clientCsr) throws Exception {
      log.info("Make Credentials Post to vmhub");
      String res = null;
      RequestConfig requestConfig = RequestConfig.custom()
            .setSocketTimeout(TIMEOUT_MILLISEC)
            .setConnectTimeout(TIMEOUT_MILLISEC)
            .build();
      SSLConnectionSocketFactory sslCSF = null;
      try {
         // Passing a null keystore loads the JVM default trust store, so the server is checked
         // against system CAs rather than the MQTT keystore, and hostnames are checked by the
         // default verifier.
         SSLContext sslContext = new SSLContextBuilder()
            .loadTrustMaterial((KeyStore) null, null).build();
            sslCSF = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
      } catch (NoSuchAlgorithmException e) {
         // Checked SSL setup exceptions are rethrown unchecked.
         throw new RuntimeException(e);
      } catch (KeyStoreException e) {
         throw new RuntimeException(e);
      } catch (KeyManagementException e) {
         throw new RuntimeException(e);
      }
      CloseableHttpClient httpClient = HttpClients.custom()
         .setSSLSocketFactory(sslCSF)
         .setDefaultRequestConfig(requestConfig).build();
      HttpPost credentialsHub = new HttpPost(url);
      // Builds a JSON object with the fields vmId, otp and clientCsr; the PEM request text is
      // passed through Base64.encode before it is added.
      JsonNode vmIdNode = new ObjectMapper().readTree("{}");
      ObjectNode vmIdobjectNode = (ObjectNode) vmIdNode;
      vmIdobjectNode.put("vmId", vmId);
      vmIdobjectNode.put("otp", otp);
      vmIdobjectNode.put("clientCsr", Base64.encode(clientCsr));
      HttpEntity stringEntity = new StringEntity(vmIdobjectNode.toPrettyString(), ContentType.APPLICATION_JSON);
      credentialsHub.setEntity(stringEntity);
      CloseableHttpResponse response = httpClient.execute(credentialsHub);
      try {
         HttpEntity entity = response.getEntity();
         // The response body is decoded as UTF-8, and consume then releases the underlying
         // connection.
         res = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
         EntityUtils.consume(entity);
      } catch (Exception e) {
         log.warn("Request to " + url + "failed: " + e.getMessage());
         throw e;
      } finally {
         // A new client is built on each call, and here the response and client are closed whether
         // reading succeeded or threw.
         response.close();
         httpClient.close();
      }
      return res;
   }
}

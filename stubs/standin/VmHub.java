// Stand-in for the cloud's credentials hub (vmHub) of MQTT pairing and its certificate-SSO enrollment server: a CA of its own, served over HTTPS on 127.0.0.1.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Usage: {@code java standin.VmHub [-p HTTPS_PORT] [-m MQTT_PORT] DIR VM_ID OTP}.
 * <p>
 * At start it makes a CA and writes into DIR: {@code ca.crt}; {@code server.crt}/{@code server.key}, the
 * certificate of 127.0.0.1/localhost (the MQTT server's, for mosquitto, and its own HTTPS one);
 * {@code client.crt}/{@code client.key}, an MQTT client's (for mosquitto_sub/mosquitto_pub); and
 * {@code truststore.jks} (its CA; no password needed to read it) for the agent's {@code -Djavax.net.ssl.trustStore}.
 * It serves HTTPS on 127.0.0.1:HTTPS_PORT (default 9443, 0: any free one):
 * <ul>
 * <li>POST /credentials {vmId, otp, clientCsr (base64 of a PEM CSR)}: with the VM_ID (the agent's identity,
 * dTemplateId_vmId) and OTP it was started with, the CSR signed by its CA and the MQTT server
 * 127.0.0.1:MQTT_PORT (default 8883, TLS); else {"errors": [...]}.</li>
 * <li>POST /enroll {bindingToken, requestId} (a LoginSSOv2 esUrl): {"cssoId": requestId, "cssoCert": a
 * certificate its CA issues, base64 DER}.</li>
 * </ul>
 */
public class VmHub {
   private static final ObjectMapper MAPPER = new ObjectMapper();
   private final KeyPair caKey = newKeyPair();
   private final X509Certificate ca;
   private final String vmId;
   private final String otp;
   private final int mqttPort;
   private final HttpsServer server;

   public VmHub(Path dir, String vmId, String otp, int port, int mqttPort) throws Exception {
      this.vmId = vmId;
      this.otp = otp;
      this.mqttPort = mqttPort;
      Files.createDirectories(dir);
      ca = sign(new X500Name("CN=VmHub stand-in CA"), caKey.getPublic(), true);
      KeyPair serverKey = newKeyPair();
      X509Certificate serverCrt = sign(new X500Name("CN=localhost"), serverKey.getPublic(), false);
      KeyPair clientKey = newKeyPair();
      X509Certificate clientCrt = sign(new X500Name("CN=vmhub-client"), clientKey.getPublic(), false);
      Files.writeString(dir.resolve("ca.crt"), pem(ca));
      Files.writeString(dir.resolve("server.crt"), pem(serverCrt));
      Files.writeString(dir.resolve("server.key"), pem(serverKey.getPrivate()));
      Files.writeString(dir.resolve("client.crt"), pem(clientCrt));
      Files.writeString(dir.resolve("client.key"), pem(clientKey.getPrivate()));
      KeyStore trust = KeyStore.getInstance("JKS");
      trust.load(null, null);
      trust.setCertificateEntry("vmhub-ca", ca);
      try (OutputStream out = new FileOutputStream(dir.resolve("truststore.jks").toFile())) {
         trust.store(out, "changeit".toCharArray());
      }

      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(null, null);
      keys.setKeyEntry("server", serverKey.getPrivate(), new char[0], new Certificate[] { serverCrt, ca });
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, new char[0]);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.createContext("/credentials", ex -> answer(ex, this::credentials));
      server.createContext("/enroll", ex -> answer(ex, this::enroll));
      server.start();
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   private JsonNode credentials(JsonNode req) throws Exception {
      if (!vmId.equals(req.path("vmId").asText()) || !otp.equals(req.path("otp").asText())) {
         ObjectNode error = MAPPER.createObjectNode().put("code", "UNAUTHORIZED").put("message", "unknown vmId or otp");
         return MAPPER.createObjectNode().set("errors", MAPPER.createArrayNode().add(error));
      }
      String csrPem = new String(Base64.getDecoder().decode(req.path("clientCsr").asText()), StandardCharsets.UTF_8);
      JcaPKCS10CertificationRequest csr;
      try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
         csr = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) parser.readObject());
      }
      X509Certificate client = sign(csr.getSubject(), csr.getPublicKey(), false);
      return MAPPER.createObjectNode().put("mqttServerHost", "127.0.0.1").put("mqttServerPort", String.valueOf(mqttPort))
            .put("sslEnabled", "true").put("wsEnabled", "false").put("caCrt", base64(pem(ca)))
            .put("clientCrt", base64(pem(client))).put("agentBootstrapTopic", "agent/bootstrap")
            .put("agentStatusTopic", "agent/status");
   }

   private JsonNode enroll(JsonNode req) throws Exception {
      String requestId = req.path("requestId").asText();
      X509Certificate cert = sign(new X500Name("CN=" + requestId), newKeyPair().getPublic(), false);
      return MAPPER.createObjectNode().put("cssoId", requestId)
            .put("cssoCert", Base64.getEncoder().encodeToString(cert.getEncoded()));
   }

   private interface Handler {
      JsonNode handle(JsonNode request) throws Exception;
   }

   private static void answer(HttpExchange ex, Handler handler) {
      try (ex) {
         JsonNode res;
         try {
            res = handler.handle(MAPPER.readTree(ex.getRequestBody()));
         } catch (Exception e) {
            res = MAPPER.createObjectNode().set("errors", MAPPER.createArrayNode().add(String.valueOf(e)));
         }
         System.out.println("VmHub " + ex.getRequestURI() + ": " + (res.has("errors") ? res : "answered"));
         byte[] body = MAPPER.writeValueAsBytes(res);
         ex.getResponseHeaders().add("Content-Type", "application/json");
         ex.sendResponseHeaders(res.has("errors") ? 401 : 200, body.length);
         ex.getResponseBody().write(body);
      } catch (Exception e) {
         System.err.println("VmHub: " + e);
      }
   }

   private X509Certificate sign(X500Name subject, PublicKey key, boolean isCa) throws Exception {
      long now = System.currentTimeMillis();
      X500Name issuer = ca == null ? subject : X500Name.getInstance(ca.getSubjectX500Principal().getEncoded());
      X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now * 1000 + (long) (Math.random() * 1000)),
            new Date(now - 3600000), new Date(now + 365L * 86400000), subject, key);
      b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
      if (!isCa) {
         b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
               new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
      }
      return new JcaX509CertificateConverter().getCertificate(
            b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
   }

   private static KeyPair newKeyPair() {
      try {
         KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
         g.initialize(2048);
         return g.generateKeyPair();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   private static String pem(Object o) throws Exception {
      StringWriter s = new StringWriter();
      try (JcaPEMWriter w = new JcaPEMWriter(s)) {
         w.writeObject(o);
      }
      return s.toString();
   }

   private static String base64(String s) {
      return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
   }

   public static void main(String[] args) throws Exception {
      int port = 9443;
      int mqttPort = 8883;
      int i = 0;
      for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
         if (args[i].equals("-p")) {
            port = Integer.parseInt(args[i + 1]);
         } else if (args[i].equals("-m")) {
            mqttPort = Integer.parseInt(args[i + 1]);
         }
      }
      if (args.length - i != 3) {
         System.err.println("Usage: VmHub [-p HTTPS_PORT] [-m MQTT_PORT] DIR VM_ID OTP");
         System.exit(2);
      }
      VmHub hub = new VmHub(Paths.get(args[i]), args[i + 1], args[i + 2], port, mqttPort);
      System.out.println("VmHub listens on https://127.0.0.1:" + hub.getPort() + " (/credentials, /enroll), files in "
            + args[i] + ", MQTT server 127.0.0.1:" + mqttPort);
   }
}

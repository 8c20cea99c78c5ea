package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.agent.standalone.utility.CertificateUtilsForLinuxAgent;
import com.vmware.vdi.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

public class IpcSslUtils {
   private static Logger log = Logger.getLogger(IpcSslUtils.class);

   /* sent to each client as a type-2 message once its handshake is done */
   public static final String SERVER_SIGNATURE = "StandaloneAgentIpcServer";

   private static final String CERT_DN = "cn=StandaloneAgentIpcServer";
   private static final long HANDSHAKE_TIMEOUT_MS = 10000L;

   private static IpcSslUtils sslUtils = new IpcSslUtils();

   private SSLContext sslContext;

   private X509Certificate certificate;

   public static IpcSslUtils getInstance() {
      return sslUtils;
   }

   private IpcSslUtils() {
   }

   /*
    * Makes a new key pair and self-signed certificate for the server and the
    * SSLContext that serves them.
    */
   public synchronized void init() throws Exception {
      CertificateUtilsForLinuxAgent certUtils = CertificateUtilsForLinuxAgent.getInstance();
      KeyPair kp = certUtils.generateKeypair();
      X509Certificate cert = certUtils.generateCertificate(CERT_DN, kp,
            CertificateUtilsForLinuxAgent.CERT_VALIDITY_DAYS, TimeUnit.DAYS);
      char[] password = IpcChannelUtils.getRandomString(16).toCharArray();
      KeyStore ks = certUtils.addCertificateToKeystore(kp, cert, "ipc",
            new KeyStore.PasswordProtection(password));
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      certificate = cert;
      sslContext = context;
   }

   public SSLContext getSslContext() {
      return sslContext;
   }

   public X509Certificate getCertificate() {
      return certificate;
   }

   /*
    * Runs the server side of the TLS handshake on the connection's
    * non-blocking channel until it is done.
    */
   public boolean doHandshake(IpcConnection conn) throws Exception {
      SSLEngine engine = conn.engine;
      SocketChannel channel = conn.socketChannel;
      ByteBuffer appData = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
      ByteBuffer netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
      ByteBuffer netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
      ByteBuffer empty = ByteBuffer.allocate(0);
      long deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS;
      SSLEngineResult result;
      HandshakeStatus status = engine.getHandshakeStatus();

      while (status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING) {
         if (System.currentTimeMillis() > deadline) {
            log.error("Handshake timeout on " + conn);
            return false;
         }
         switch (status) {
         case NEED_UNWRAP:
            if (channel.read(netIn) < 0) {
               log.error("End of stream during handshake on " + conn);
               return false;
            }
            netIn.flip();
            result = engine.unwrap(netIn, appData);
            netIn.compact();
            status = result.getHandshakeStatus();
            switch (result.getStatus()) {
            case OK:
               break;
            case BUFFER_OVERFLOW:
               appData = IpcChannelUtils.enlargeApplicationBuffer(engine, appData);
               break;
            case BUFFER_UNDERFLOW:
               if (netIn.position() == netIn.capacity()) {
                  netIn.flip();
                  netIn = IpcChannelUtils.enlargePacketBuffer(engine, netIn).put(netIn);
               }
               Thread.sleep(1);
               break;
            default:
               log.error("Handshake unwrap on " + conn + " gets " + result.getStatus());
               return false;
            }
            break;
         case NEED_WRAP:
            netOut.clear();
            result = engine.wrap(empty, netOut);
            status = result.getHandshakeStatus();
            switch (result.getStatus()) {
            case OK:
               netOut.flip();
               while (netOut.hasRemaining()) {
                  channel.write(netOut);
               }
               break;
            case BUFFER_OVERFLOW:
               netOut = IpcChannelUtils.enlargePacketBuffer(engine, netOut);
               break;
            default:
               log.error("Handshake wrap on " + conn + " gets " + result.getStatus());
               return false;
            }
            break;
         case NEED_TASK:
            Runnable task;
            while ((task = engine.getDelegatedTask()) != null) {
               task.run();
            }
            status = engine.getHandshakeStatus();
            break;
         default:
            log.error("Invalid handshake status " + status + " on " + conn);
            return false;
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("Handshake done on " + conn + ", protocol " + engine.getSession().getProtocol());
      }
      return true;
   }

   /*
    * Tells the client that the handshake is done and that it is talking to the
    * agent's IPC server: the client sends its client info only after this.
    */
   public void sendServerSignature(IpcConnection conn) {
      byte[] data = SERVER_SIGNATURE.getBytes(StandardCharsets.US_ASCII);
      IpcChannelUtils.invokeMsg(data, 2, data.length, conn);
   }
}

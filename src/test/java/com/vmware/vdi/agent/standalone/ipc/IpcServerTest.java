package com.vmware.vdi.agent.standalone.ipc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.IpcClient;

/* The real IpcServer with the IpcTest service, reached by the IPC client stand-in over TLS. */
class IpcServerTest {
   private static final String PONG = "<?xml version=\"1.0\"?><SERVERPING><SEQ>%d</SEQ></SERVERPING>";

   @TempDir
   static Path ipcDir;

   private static Properties info;

   @BeforeAll
   static void start() throws Exception {
      System.setProperty("ipc.dir", ipcDir.toString());
      IpcServer.getInstance().startService();
      assertTrue(IpcServer.getInstance().isActive());
      info = IpcClient.readServerInfo(ipcDir.toString());
   }

   @AfterAll
   static void stop() {
      IpcServer.getInstance().stopService();
   }

   /* a TLS context that trusts any server */
   private static SSLContext trustingContext(String protocol) throws Exception {
      SSLContext context = SSLContext.getInstance(protocol);
      context.init(null, new TrustManager[] { new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] chain, String authType) {}
         public void checkServerTrusted(X509Certificate[] chain, String authType) {}
         public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      } }, null);
      return context;
   }

   /* a ping is answered; a message written in pieces (header split too) arrives whole */
   @Test
   void pingIsAnsweredAlsoWhenSplitAcrossReads() throws Exception {
      try (IpcClient client = new IpcClient("IpcTest", 1)) {
         client.connect(info, info.getProperty("magic"), 0);
         client.send("<CLIENTPING><SEQ>7</SEQ></CLIENTPING>");
         assertEquals(String.format(PONG, 7), client.receiveText(5000));

         byte[] frame = IpcClient.frame(IpcClient.TYPE_MESSAGE,
               "<CLIENTPING><SEQ>8</SEQ></CLIENTPING>".getBytes(StandardCharsets.UTF_8));
         int[] cuts = { 0, 3, 15, frame.length };
         for (int i = 0; i + 1 < cuts.length; i++) {
            client.writeRaw(Arrays.copyOfRange(frame, cuts[i], cuts[i + 1]));
            Thread.sleep(150);
         }
         assertEquals(String.format(PONG, 8), client.receiveText(5000));
      }
   }

   /* a wrong magic gets the connection closed at once, and no registration */
   @Test
   void wrongMagicIsClosed() throws Exception {
      try (IpcClient client = new IpcClient("IpcTest", 2)) {
         long t0 = System.currentTimeMillis();
         assertThrows(IOException.class, () -> client.connect(info, "x".repeat(40), 0));
         assertTrue(System.currentTimeMillis() - t0 < 5000, "server did not close the connection");
         assertNull(IpcConnectionMgr.getInstance().getConnection("IpcTest", 2));
      }
   }

   /* a client that resets its connection after the handshake is closed, once; the others are still served */
   @Test
   void resetConnectionIsClosedAndOthersServed() throws Exception {
      StringWriter logged = new StringWriter();
      WriterAppender appender = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, logged,
            "reset", false, true);
      appender.start();
      LoggerContext.getContext(false).getRootLogger().addAppender(appender);

      SSLContext context = trustingContext("TLS");
      Socket plain = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(info.getProperty("port")));
      SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain, "localhost", plain.getPort(), true);
      tls.startHandshake();
      tls.getOutputStream().write(new byte[] { 1 });
      Thread.sleep(300);
      plain.setSoLinger(true, 0);
      plain.close();
      Thread.sleep(1000);

      try (IpcClient client = new IpcClient("IpcTest", 3)) {
         client.connect(info, info.getProperty("magic"), 0);
         client.send("<CLIENTPING><SEQ>9</SEQ></CLIENTPING>");
         assertEquals(String.format(PONG, 9), client.receiveText(5000));
      }
      LoggerContext.getContext(false).getRootLogger().removeAppender(appender);
      assertTrue(logged.toString().lines().count() < 20, "log lines: " + logged.toString().lines().count());
      assertTrue(logged.toString().contains("Connection reset"), logged.toString());
   }

   /* a frame of an unknown type, a message the service fails on, and a second client with the same tag and id
      leave the connections served */
   @Test
   void unknownFrameFailingMessageAndSameClientAgainAreServed() throws Exception {
      try (IpcClient client = new IpcClient("IpcTest", 4)) {
         client.connect(info, info.getProperty("magic"), 0);
         client.send(9, new byte[4]);
         client.send("<CLIENTPING><SEQ>10</SEQ></CLIENTPING>");
         assertEquals(String.format(PONG, 10), client.receiveText(5000));
         client.send("<CLIENTPING/>");
         client.send("<CLIENTPING><SEQ>11</SEQ></CLIENTPING>");
         assertEquals(String.format(PONG, 11), client.receiveText(5000));
         try (IpcClient again = new IpcClient("IpcTest", 4)) {
            again.connect(info, info.getProperty("magic"), 0);
            again.send("<CLIENTPING><SEQ>12</SEQ></CLIENTPING>");
            assertEquals(String.format(PONG, 12), again.receiveText(5000));
         }
      }
   }

   /* a record that carries no data (a key update) followed in the same read by the client info is not lost;
      a corrupt record gets the connection closed */
   @Test
   void emptyRecordKeepsWhatFollowsAndCorruptRecordCloses() throws Exception {
      ByteArrayOutputStream held = new ByteArrayOutputStream();
      boolean[] hold = { false };
      Socket plain = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(info.getProperty("port"))) {
         @Override
         public OutputStream getOutputStream() throws IOException {
            return new FilterOutputStream(super.getOutputStream()) {
               @Override
               public void write(byte[] b, int off, int len) throws IOException {
                  if (hold[0]) {
                     held.write(b, off, len);
                  } else {
                     out.write(b, off, len);
                  }
               }
            };
         }
      };
      SSLContext context = trustingContext("TLSv1.3");
      SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain, "localhost", plain.getPort(), true);
      tls.setSoTimeout(5000);
      tls.startHandshake();
      DataInputStream in = new DataInputStream(tls.getInputStream());
      byte[] header = new byte[8];
      in.readFully(header);
      in.readFully(new byte[ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()]);
      ByteBuffer ci = ByteBuffer.allocate(40 + 40 + 8 + 4).order(ByteOrder.LITTLE_ENDIAN);
      ci.put(Arrays.copyOf(info.getProperty("magic").getBytes(StandardCharsets.US_ASCII), 40))
            .put(Arrays.copyOf("IpcTest".getBytes(StandardCharsets.US_ASCII), 40)).putLong(5).putInt(0);
      hold[0] = true;
      tls.startHandshake();
      tls.getOutputStream().write(IpcClient.frame(IpcClient.TYPE_CLIENT_INFO, ci.array()));
      hold[0] = false;
      plain.getOutputStream().write(held.toByteArray());
      in.readFully(header);
      assertEquals(IpcClient.TYPE_CLIENT_READY, ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt());

      in.readFully(new byte[4]);
      plain.getOutputStream().write(new byte[] { 23, 3, 3, 0, 32, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
            16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 });
      plain.setSoTimeout(5000);
      byte[] buf = new byte[4096];
      int n;
      while ((n = plain.getInputStream().read(buf)) > 0) {
      }
      assertEquals(-1, n);
      plain.close();
   }
}

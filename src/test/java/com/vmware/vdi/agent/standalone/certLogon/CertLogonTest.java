package com.vmware.vdi.agent.standalone.certLogon;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.etsy.net.JUDS;
import com.etsy.net.UnixDomainSocket;
import com.etsy.net.UnixDomainSocketClient;
import com.etsy.net.UnixDomainSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class CertLogonTest {

   private static final Map<String, String> CERT_DATA =
         Map.of("KEYLENGTH", "2048", "ALGORITHMNAME", "SHA256", "TEMPLATENAME", "TrueSso");

   private static void setField(Object target, String name, Object value) throws Exception {
      Field f = CertMsgHandler.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(target, value);
   }

   @Test
   public void objectListLeavesOutAContextWhoseCertificateIsNotStoredYet() throws Exception {
      CertLogonUtils utils = CertLogonUtils.getInstance();
      try {
         assertNotNull(utils.CreateLogonContext(2801, "CN=alice", CERT_DATA));
         assertFalse(utils.getAllObjects(false).contains(null));
      } finally {
         utils.removeCertStructByDesktopId(2801);
      }
   }

   @Test
   public void logonWithAWrongPinAfterALogonIsRefused() throws Exception {
      CertLogonUtils utils = CertLogonUtils.getInstance();
      try {
         utils.CreateLogonContext(2802, "CN=bob", CERT_DATA);
         CertMsgHandler handler = new CertMsgHandler("Linux");
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         setField(handler, "certLogonUtils", utils);
         setField(handler, "oStream", out);
         Method handleRequest = CertMsgHandler.class.getDeclaredMethod("handleRequest", String.class);
         handleRequest.setAccessible(true);
         String logon = "<LogonRequest id=\"%d\"><SessionId>1</SessionId><Pin>%s</Pin></LogonRequest>";

         handleRequest.invoke(handler, String.format(logon, 1, utils.getPin(2802)));
         assertTrue(out.toString(StandardCharsets.UTF_8).contains("<Result>true</Result>"));
         out.reset();
         handleRequest.invoke(handler, String.format(logon, 2, "wrongpin"));
         assertTrue(out.toString(StandardCharsets.UTF_8).contains("<Result>false</Result>"));
      } finally {
         utils.removeCertStructByDesktopId(2802);
      }
   }

   @Test
   public void requestArrivingInTwoChunksIsAnswered() throws Exception {
      String arch = System.getProperty("os.arch");
      assumeTrue("amd64".equals(arch) || "x86_64".equals(arch), "juds' native part is x86_64 only");
      Path dir = Files.createTempDirectory("certlogon");
      String socketFile = dir.resolve("socket").toString();
      UnixDomainSocketServer server = new UnixDomainSocketServer(socketFile, JUDS.SOCK_STREAM);
      UnixDomainSocketClient client = new UnixDomainSocketClient(socketFile, JUDS.SOCK_STREAM);
      UnixDomainSocket accepted = server.accept();
      CertMsgHandler handler = new CertMsgHandler("Linux");
      try {
         handler.start(accepted);
         byte[] body = "<GetObjectsRequest id=\"3\"><SessionId>1</SessionId></GetObjectsRequest>"
               .getBytes(StandardCharsets.UTF_8);
         OutputStream out = client.getOutputStream();
         out.write(ByteBuffer.allocate(4).putInt(body.length).array());
         out.write(body, 0, 20);
         out.flush();
         Thread.sleep(300);
         out.write(body, 20, body.length - 20);
         out.flush();
         DataInputStream in = new DataInputStream(client.getInputStream());
         byte[] reply = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            byte[] buf = new byte[in.readInt()];
            in.readFully(buf);
            return buf;
         });
         assertTrue(new String(reply, StandardCharsets.UTF_8).contains("<Result>true</Result>"));
      } finally {
         handler.stop();
         client.close();
         server.close();
         server.unlink();
         Files.deleteIfExists(dir);
      }
   }
}

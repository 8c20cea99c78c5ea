package com.vmware.vdi.agent.standalone.ipc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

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
}

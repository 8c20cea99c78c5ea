package com.vmware.vdi.agent.standalone.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class UtilsTest {
   /* the subnet picks this machine's first address inside it, by the mask; a subnet of none gives null */
   @Test
   void filteredIpAddressPicksAddressInSubnet() throws Exception {
      List<String> addrs = Utils.getValidAddresses(false);
      assumeFalse(addrs.isEmpty(), "no non-loopback IPv4 address");
      String net = StringUtils.substringBeforeLast(addrs.get(addrs.size() - 1), ".");
      String expected = addrs.stream().filter(a -> a.startsWith(net + ".")).findFirst().get();
      assertEquals(expected, Utils.getFilteredIPAddress(net + ".0/24", false));

      String none = "0.0.0.1";
      assumeFalse(addrs.contains(none));
      assertNull(Utils.getFilteredIPAddress(none + "/32", false));
   }

   /* the server closing the connection ends the socket client, which then starts again */
   @Test
   void socketClientStartsAgainAfterServerCloses() throws Exception {
      BlockingQueue<Thread> ended = new LinkedBlockingQueue<>();
      IPCInterfaceAgent agent = new IPCInterfaceAgent() {
         public void IPCReadCallback(ByteBuffer buffer) {}
         public void IPCConnectedCallback() {}
         public void IPCInterruptCallback(boolean interrupted) {
            ended.add(Thread.currentThread());
         }
      };
      AsynSocketClient client = new AsynSocketClient();
      try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
         for (int i = 0; i < 2; i++) {
            client.start("SocketClientTest", "127.0.0.1", server.getLocalPort(), agent);
            server.accept().close();
            Thread thread = ended.poll(10, TimeUnit.SECONDS);
            assertNotNull(thread, "no interrupt callback");
            thread.join(5000);
         }
      } finally {
         client.stop();
      }
   }
}

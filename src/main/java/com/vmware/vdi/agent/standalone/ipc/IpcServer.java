package com.vmware.vdi.agent.standalone.ipc;

import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.Properties;

/*
 * The IPC server the agent's child programs connect to: TLS over TCP on the
 * loopback address. On start it writes the port, the public magic and its
 * certificate to ipc-server.properties (readable by its owner only), where
 * the clients read them.
 */
public class IpcServer implements Runnable {
   private static Logger log = Logger.getLogger(IpcServer.class);

   public static final String INFO_FILE = "ipc-server.properties";

   private static final int QUEUE_LEN = 300;

   /* the magic every root client presents in its client info message */
   public static volatile String ipcMagic = null;

   private static IpcServer server = new IpcServer();

   private static Selector selector;
   private static IpcInboundDispatcher inboundDispatcher;
   private static IpcOutboundDispatcher outboundDispatcher;
   private static IpcHeartbeatDispatcher heartbeatDispatcher;

   private volatile boolean active = false;
   private ServerSocketChannel serverChannel;
   private Path infoFile;
   private Thread serverThread;
   private Thread[] dispatcherThreads;

   public static IpcServer getInstance() {
      return server;
   }

   private IpcServer() {
   }

   public static Selector getSelector() {
      return selector;
   }

   public static IpcInboundDispatcher getInboundDispatcher() {
      return inboundDispatcher;
   }

   public static IpcOutboundDispatcher getOutboundDispatcher() {
      return outboundDispatcher;
   }

   public static IpcHeartbeatDispatcher getHeartbeatDispatcher() {
      return heartbeatDispatcher;
   }

   public boolean isActive() {
      return active;
   }

   public int getPort() {
      return serverChannel.socket().getLocalPort();
   }

   public synchronized void startService() {
      if (active) {
         log.info("IPC server is already running");
         return;
      }
      try {
         IpcSslUtils.getInstance().init();
         ipcMagic = IpcChannelUtils.getRandomString(40);
         selector = Selector.open();
         serverChannel = ServerSocketChannel.open();
         serverChannel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
               Integer.getInteger("ipc.port", 0)));
         serverChannel.configureBlocking(false);
         serverChannel.register(selector, SelectionKey.OP_ACCEPT);
         // folder of the info file: system property ipc.dir, else env IPC_DIR
         infoFile = Paths.get(System.getProperty("ipc.dir",
               System.getenv().getOrDefault("IPC_DIR", "/var/run/vmware/viewagent")), INFO_FILE);
         writeServerInfo();
      } catch (Exception e) {
         log.error("Failed to start IPC server: " + e, e);
         closeServerChannel();
         return;
      }

      inboundDispatcher = new IpcInboundDispatcher(QUEUE_LEN);
      outboundDispatcher = new IpcOutboundDispatcher(QUEUE_LEN);
      heartbeatDispatcher = new IpcHeartbeatDispatcher(QUEUE_LEN);
      dispatcherThreads = new Thread[] {
         new Thread(inboundDispatcher, "IpcInboundDispatcher"),
         new Thread(outboundDispatcher, "IpcOutboundDispatcher"),
         new Thread(heartbeatDispatcher, "IpcHeartbeatDispatcher") };
      for (Thread t : dispatcherThreads) {
         t.setDaemon(true);
         t.start();
      }
      active = true;
      serverThread = new Thread(this, "IpcServer");
      serverThread.setDaemon(true);
      serverThread.start();
      log.info("IPC server listens on " + serverChannel.socket().getLocalSocketAddress());
   }

   public void run() {
      IpcChannelEventHandler handler = new IpcChannelEventHandler();
      while (active) {
         try {
            handler.processEvents();
         } catch (ClosedSelectorException e) {
            break;
         } catch (Exception e) {
            log.error("IPC server failed to process events: " + e, e);
         }
      }
      log.info("IPC server thread exit");
   }

   public synchronized void stopService() {
      if (!active) {
         return;
      }
      active = false;
      selector.wakeup();
      try {
         serverThread.join(5000);
      } catch (InterruptedException e) {
         log.warn("Interrupted when waiting for IPC server thread");
      }
      for (SelectionKey key : selector.keys()) {
         if (key.attachment() instanceof IpcChannelContext) {
            IpcConnectionMgr.getInstance().closeConnection(((IpcChannelContext) key.attachment()).conn);
         }
      }
      closeServerChannel();
      for (Thread t : dispatcherThreads) {
         t.interrupt();
      }
      try {
         Files.deleteIfExists(infoFile);
      } catch (IOException e) {
         log.warn("Failed to delete IPC server info file: " + e);
      }
      log.info("IPC server stopped");
   }

   private void closeServerChannel() {
      try {
         if (serverChannel != null) {
            serverChannel.close();
         }
         if (selector != null) {
            selector.close();
         }
      } catch (IOException e) {
         log.warn("Failed to close IPC server socket: " + e);
      }
   }

   /*
    * Writes port, magic and certificate (base64 DER) for the clients, in a
    * file only its owner can read.
    */
   private void writeServerInfo() throws Exception {
      Properties info = new Properties();
      info.setProperty("port", String.valueOf(getPort()));
      info.setProperty("magic", ipcMagic);
      info.setProperty("certificate",
            Base64.getEncoder().encodeToString(IpcSslUtils.getInstance().getCertificate().getEncoded()));
      Path dir = Files.createDirectories(infoFile.getParent());
      Path tmp = Files.createTempFile(dir, INFO_FILE, ".tmp",
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
      try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
         info.store(w, "IPC server of the standalone agent");
      }
      Files.move(tmp, infoFile, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
   }
}

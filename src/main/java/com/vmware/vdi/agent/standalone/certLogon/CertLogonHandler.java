/*
 * Runs the listener for certificate logon messages on a Unix domain socket. start prepares a
 * root-owned socket directory with rwx------ permissions, removes any stale socket file, opens the
 * server and starts a thread that runs run(). Each accepted connection gets its own
 * CertMsgHandler, which is kept in a list. stop is reached either by an outside call or from run's
 * finally block when accept throws. It clears the running flag, stops every handler, interrupts
 * the thread, and closes and unlinks the server socket.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import com.etsy.net.UnixDomainSocket;
import com.etsy.net.UnixDomainSocketServer;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * @brief Smart card message handler
 *
 */
public class CertLogonHandler implements Runnable {
   private static Logger log = Logger.getLogger(CertLogonHandler.class);
   private static String SocketDirPath = "/var/run/vmware/viewagent";
   /**
    * Set by start and cleared by stop. The accept loop in run keeps going only while it is true,
    * and both start and stop use it to make repeated calls no-ops.
    */
   private boolean running = false;
   private Thread certLogonThread;
   private String platform;
   private UnixDomainSocketServer socketSrv;
   UnixDomainSocket pSocket;
   /**
    * Holds the handlers for all accepted connections so that stop can stop each one; it is cleared
    * once they have been stopped.
    */
   List<CertMsgHandler> certMsgHandlerList = new ArrayList<CertMsgHandler>();

   public CertLogonHandler(String platform) {
      this.platform = platform;
      if (log.isDebugEnabled()) {
         log.debug("Create CertLogonHanlder for " + this.platform);
      }
   }

   /**
    * A second call while running only logs and returns. Setting the flag before the file work
    * makes a concurrent second start return early.
    */
   public void start() throws IllegalArgumentException, Exception {
      if (true == running) {
         log.info("The true SSO handler is running now");
         return;
      } else {
         running = true;
      }
      String socketFilePath = SocketDirPath + "/certlogon_socket";
      try {
         // A missing directory is created with owner-only access. An existing one is re-owned to
         // root and reset to rwx------, so earlier permissions on it are not kept.
         if (!Files.isDirectory(Paths.get(SocketDirPath))) {
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwx------");
            FileAttribute<Set<PosixFilePermission>> fileAttributes = PosixFilePermissions.asFileAttribute(perms);
            Files.createDirectories(Paths.get(SocketDirPath), fileAttributes);
         } else {
            UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
            UserPrincipal owner = lookupService.lookupPrincipalByName("root");
            Files.setOwner(Paths.get(SocketDirPath), owner);
            Files.setPosixFilePermissions(Paths.get(SocketDirPath), PosixFilePermissions.fromString("rwx------"));
         }
         // Deletes a socket file left from an earlier run so the server can create it again at the
         // same path.
         Files.deleteIfExists(Paths.get(socketFilePath));
         socketSrv = new UnixDomainSocketServer(socketFilePath, 1, 1);
      } catch (IOException e) {
         log.error("Failed to prepare the socket file for cert SSO: " + Utils.printExceptionStack(e));
         // Resets the flag so that a later start call can try again. No thread is started in this
         // case.
         running = false;
         return;
      }

      certLogonThread = new Thread(this, "CertLogonThread");
      certLogonThread.start();
   }

   /**
    * Blocks in accept for each client and hands the socket to a new CertMsgHandler before
    * accepting again.
    */
   public void run() {
      try {
         while (running) {
            UnixDomainSocket pSocket = socketSrv.accept();
            CertMsgHandler certMsgHandler = new CertMsgHandler("Linux");
            certMsgHandlerList.add(certMsgHandler);
            certMsgHandler.start(pSocket);
         }
      } catch (Exception e) {
         log.error("Cert message error: " + Utils.printExceptionStack(e));
      } finally {
         // Tears everything down when the loop ends or accept throws. stop returns at once if the
         // flag was already cleared.
         stop();
      }
   }

   /**
    * Synchronized, and only the first call after a start does any work, because the flag is tested
    * and cleared first.
    */
   public synchronized void stop() {
      if (true == running) {
         running = false;
      } else {
         return;
      }

      int i = 0;
      try {
         for (i = 0; i < certMsgHandlerList.size(); i++) {
            certMsgHandlerList.get(i).stop();
         }
         if (certMsgHandlerList != null) {
            certMsgHandlerList.clear();
         }
         if (certLogonThread != null) {
            certLogonThread.interrupt();
         }
      } finally {
         // Runs in finally so that the server socket is closed and its file unlinked even if a
         // handler's stop throws.
         if (socketSrv != null) {
            socketSrv.close();
            socketSrv.unlink();
         }
      }
   }
}

/*
 * Serves PKCS#11-style requests that arrive over a Unix domain socket, on a dedicated thread.
 * start hands the socket to run, which repeatedly reads a 4-byte big-endian length followed by
 * that many UTF-8 bytes of XML. handleRequest decodes that XML through Pkcs11Message.decodeRequest
 * and routes it to one handler per request kind. The handlers share the logon state in isLogoned
 * and certStruct: a logon fills it, a logout clears it, object listing depends on it and signing
 * is refused without it. Each handler replies through sendMsg, which frames its XML the same way
 * as incoming messages.
 */
package com.vmware.vdi.agent.standalone.certLogon;

import com.etsy.net.UnixDomainSocket;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CertMsgHandler implements Runnable {

   private static Logger log = Logger.getLogger(CertMsgHandler.class);
   private UnixDomainSocket pSocket;
   private Thread certMsgThread;
   /**
    * Guards start against a second thread and keeps run's loop going; stop clears it.
    */
   private boolean running = false;
   private InputStream iStream = null;
   private OutputStream oStream = null;
   /**
    * Holds the certificate data that CertLogonUtils returned for the last accepted PIN; sign and
    * getObjects receive it while isLogoned is true.
    */
   private CertLogonUtils.CertStruct certStruct = null;
   private CertLogonUtils certLogonUtils = null;
   /**
    * True only after a logon whose getCertStruct result was non-null, until a logout or a failed
    * logon clears it.
    */
   private boolean isLogoned = false;
   private String platform;
   /**
    * Limit of 524288, applied both to incoming length prefixes and to the length of outgoing
    * messages.
    */
   private final int MAX_LENGTH = 512 * 1024;

   public CertMsgHandler(String strPlatform) {
      platform = strPlatform;
      log.debug("Create CertMsgHandler for " + platform);
   }

   /**
    * Only the first call made while running takes effect. The socket is stored before the thread
    * starts because run opens its streams from pSocket.
    */
   public void start(UnixDomainSocket socket) {
      if (running) {
         log.info("CertMsgHandler Thread is already running");
         return;
      }
      certLogonUtils = CertLogonUtils.getInstance();
      pSocket = socket;
      running = true;
      certMsgThread = new Thread(this, "CertMsgThread");
      certMsgThread.start();
   }

   /**
    * decodeRequest returns null for XML with no root or with an unknown root name. Null matches no
    * instanceof test, so such input is only logged and the loop moves on to the next message.
    */
   private void handleRequest(String message) throws Exception {
      Pkcs11Message request = Pkcs11Message.decodeRequest(message);
      if (request instanceof Pkcs11LogonRequest) {
         Pkcs11LogonRequest logonReq = (Pkcs11LogonRequest) request;
         log.debug("Recv pkcs11 logon request: " + logonReq.toLogString());
         handleLogonRequest(logonReq);
      } else if (request instanceof Pkcs11GetObjectsRequest) {
         Pkcs11GetObjectsRequest getObjectsReq = (Pkcs11GetObjectsRequest) request;
         log.debug("Recv pkcs11 get object request: " + getObjectsReq.toLogString());
         handleGetObjectsRequest(getObjectsReq);
      } else if (request instanceof Pkcs11SignRequest) {
         Pkcs11SignRequest signReq = (Pkcs11SignRequest) request;
         log.debug("Recv pkcs11 sign request: " + signReq.toLogString());
         handleSignRequest(signReq);
      } else if (request instanceof Pkcs11LogoutRequest) {
         Pkcs11LogoutRequest logoutReq = (Pkcs11LogoutRequest) request;
         log.debug("Recv pkcs11 logout request: " + logoutReq.toLogString());
         handleLogoutRequest(logoutReq);
      } else {
         log.warn("pkcs11 request is not a valid instance");
      }
   }

   /**
    * A null certStruct from getCertStruct is treated as a wrong PIN: the state is cleared and the
    * reply carries result false with reason CKR_PIN_INVALID. A non-null one replaces any earlier
    * logon.
    */
   private void handleLogonRequest(Pkcs11LogonRequest req) throws Exception {
      String errReason = null;
      certStruct = certLogonUtils.getCertStruct(req.getPin());
      if (certStruct != null) {
         isLogoned = true;
      } else {
         isLogoned = false;
         errReason = "CKR_PIN_INVALID";
      }
      Pkcs11LogonResponse rsp = new Pkcs11LogonResponse(req.getMessageId(), req.getSessionId(),
            isLogoned, errReason);
      log.debug("Send Pkcs11LogonResponse:" + rsp.toLogString());
      sendMsg(rsp.toString());
   }

   /**
    * Logout always answers success, even when no logon was active.
    */
   private void handleLogoutRequest(Pkcs11LogoutRequest req) throws Exception {
      if (isLogoned) {
         certStruct = null;
         isLogoned = false;
      }
      Pkcs11LogoutResponse rsp = new Pkcs11LogoutResponse(req.getMessageId(), req.getSessionId(),
            true, null);
      log.debug("Send Pkcs11LogoutResponse:" + rsp.toLogString());
      sendMsg(rsp.toString());
   }

   /**
    * After logon, only objects for the stored certStruct are listed, with true as the second
    * argument; before logon every object from getAllObjects(false) is listed. result stays true,
    * so the reply always carries an Objects element.
    */
   private void handleGetObjectsRequest(Pkcs11GetObjectsRequest req) throws Exception {
      boolean result = true;
      String reason = null;
      List<Pkcs11Object> objects = null;
      if (isLogoned) {
         objects = certLogonUtils.getObjects(certStruct, true);
      } else {
         objects = certLogonUtils.getAllObjects(false);
      }
      Pkcs11GetObjectsResponse rsp = new Pkcs11GetObjectsResponse(req.getMessageId(),
            req.getSessionId(), result, reason, objects);
      log.debug("Send Pkcs11GetObjectsResponse: " + rsp.toLogString());
      sendMsg(rsp.toString());
   }

   /**
    * Signing needs an active logon; without one the reply is a failure with CKR_USER_NOT_LOGGED_IN
    * and no data. Otherwise the encoded input, key handle and mechanism go to CertLogonUtils.sign
    * together with the stored certStruct, and its string is returned as the encoded signature.
    */
   private void handleSignRequest(Pkcs11SignRequest req) throws Exception {
      if (!isLogoned) {
         log.error("SSO unix domain socket for Pkcs11Message is not logged on");
         Pkcs11SignResponse rsp = new Pkcs11SignResponse(req.getMessageId(),
               req.getSessionId(), false, "CKR_USER_NOT_LOGGED_IN", null, 0);
         log.debug("Send Pkcs11SignResponse: " + rsp.toLogString());
         sendMsg(rsp.toString());
         return;
      }

      String signedData = certLogonUtils
            .sign(req.getRawBuf(), req.getKeyHandle(), req.getMechanism(), certStruct);
      Pkcs11SignResponse rsp = new Pkcs11SignResponse(req.getMessageId(), req.getSessionId(), true,
            null, signedData, 0);
      log.debug("Send Pkcs11SignResponse: " + rsp.toLogString());
      sendMsg(rsp.toString());
   }

   /**
    * Null, empty or over-limit messages are dropped with only a log entry, so the peer gets no
    * reply for that request.
    */
   private void sendMsg(String msg) throws Exception {
      if (msg == null || msg.isEmpty()) {
         log.error("message is null or empty");
         return;
      }

      if (msg.length() > MAX_LENGTH) {
         log.error("message length is more than" + MAX_LENGTH);
         return;
      }

      // An XML declaration is prepended to every outgoing document.
      msg = "<?xml version=\"1.0\"?>" + msg;
      // Length prefix counts encoded bytes, not characters
      byte[] msgBytes = msg.getBytes("UTF8");
      // Room for the 4-byte int prefix plus the payload; for example, a 100-byte payload gives a
      // 105-byte buffer, of which 104 bytes are filled.
      ByteBuffer bb = ByteBuffer.allocate(msgBytes.length + 5);
      if (msg != null && !msg.isEmpty() && msg.length() < MAX_LENGTH) {
         bb.putInt(msgBytes.length);
         bb.put(msgBytes);
      }
      // Only the bytes up to position are written, that is the prefix and the payload. The prefix
      // is big-endian, ByteBuffer's default order.
      oStream.write(bb.array(), bb.arrayOffset(), bb.position());

   }

   /**
    * Loops until running is cleared or a read or a handler fails; every exit goes through
    * CloseMsgHandler in finally.
    */
   @Override
   public void run() {
      log.debug("Cert recvMsg thread running");
      try {
         iStream = pSocket.getInputStream();
         oStream = pSocket.getOutputStream();
         log.debug("Accept cert logon connection");

         while (running) {
            byte msgHead[] = new byte[4];
            log.trace("Begin to recv cert logon message.");
            int length;
            // Any read that does not return exactly 4 bytes, including -1 at end of stream, ends
            // the thread.
            length = iStream.read(msgHead);
            if (length != 4) {
               log.error("Failed to get length of pkcs11 message.");
               return;
            }
            ByteBuffer wrapped = ByteBuffer.wrap(msgHead);
            // The header is read big-endian: bytes 00 00 01 00 give 256.
            int msgLen = wrapped.getInt();

            if (msgLen > MAX_LENGTH) {
               log.error("wrapped length is over " + msgLen);
               return;
            }
            byte msgBuf[] = new byte[msgLen];
            // readNBytes blocks until msgLen bytes arrive or the stream ends, so a short count
            // means the peer closed the stream in the middle of a message.
            length = iStream.readNBytes(msgBuf, 0, msgLen);
            if (length != msgLen) {
               log.error("Failed to get pkcs11 message, expect length " + msgLen);
               return;
            }
            // Requests are handled one at a time on this thread, so each reply is sent before the
            // next header is read.
            handleRequest(new String(msgBuf, "UTF8"));
         }

      } catch (IOException e) {
         log.error(
               "SSO unix domain socket trans failed: " + Utils.printExceptionStack(e));
      } catch (Exception e) {
         // Any handler exception ends the loop and closes the connection, not only the current
         // request.
         log.error(
               "Cert message failed: " + Utils.printExceptionStack(e));
      } finally {
         CloseMsgHandler();
      }
   }

   /**
    *
    * Thread close
    */
   public synchronized void stop() {
      // Clears the flag, waits one second, then closes the streams and the socket. Nothing happens
      // when running is already false.
      if (running) {
         running = false;
         try {
            Thread.sleep(1000);
         } catch (Exception e) {
            ;
         }
         CloseMsgHandler();
      }
   }

   /**
    * Input/output socket stream close
    */
   private void CloseMsgHandler() {
      // Closes and nulls each resource in turn; if one close throws, the rest are skipped and the
      // failure is only logged. Both run's finally and stop can call this, and nulling makes a
      // repeat call skip what is already closed.
      try {
         if (iStream != null) {
            iStream.close();
            iStream = null;
         }
         if (oStream != null) {
            oStream.close();
            oStream = null;
         }
         if (pSocket != null) {
            pSocket.close();
            pSocket = null;
         }
      } catch (Exception e) {
         log.warn("Msg handler close exception in CertMsgHandler" + e.getMessage());
      }
   }
}

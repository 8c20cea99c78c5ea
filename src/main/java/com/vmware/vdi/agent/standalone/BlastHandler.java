package com.vmware.vdi.agent.standalone;

import com.vmware.mkscontrol.MKSControl;
import com.vmware.mkscontrol.MKSControlAgent;
import com.vmware.mkscontrol.MKSControlException;
import com.vmware.mkscontrol.MKSControlReadAgent;
import com.vmware.vdi.agent.standalone.utility.AsynSocketClient;
import com.vmware.vdi.agent.standalone.utility.IPCInterfaceAgent;
import com.vmware.vdi.agent.standalone.utility.IPCInterfaceException;
import com.vmware.vdi.agent.standalone.utility.LinuxUtilities;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonutils.Redact;
import com.vmware.vdi.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class BlastHandler implements IPCInterfaceAgent, MKSControlAgent {
   private static Logger log = Logger.getLogger(BlastHandler.class);

   /**
    * Milliseconds to wait for the ping that acknowledges a vauth token.
    */
   private static final long PING_RESPONSE_TIMEOUT = 5 * 1000;
   private static AtomicLong nextPingId = new AtomicLong(1);
   private BlastHandlerAgent handlerAgent = null;
   private AsynSocketClient IPCClient = null;
   private volatile long lastPingResponseSeqNum = 0; 
   private MKSControl mksControl = null;
   private BlastControlReadState readState = null;
   /**
    * Counted as one-second sleeps in syncVNCDisconnectNotification().
    */
   private static int SESSION_DISCONNECT_SYNC_TIMEOUT = 8;  // Secs
   private static final int RANDOM_TOKEN_LENGTH = 40;
   /**
    * -1 means no VNC client is connected; the terminate calls return false while it is negative.
    */
   private long connectionId = -1;
   private volatile boolean connectedToBlastServer = false;
   private boolean running = false;
   private AtomicBoolean vncClientDisconnectSync = new AtomicBoolean(false);
   private Object syncObject = new Object();
   private volatile long syncPingNum = 0;
   
   /**
    * getValue() is sent as the termination reason code with the VDPCONNECTION error type.
    */
   public enum VDPConnectionResult {
      VDPCONNECT_INVALID(-1),
      VDPCONNECT_SUCCESS(0),
      VDPCONNECT_FAILURE(1),
      VDPCONNECT_TIMEOUT(2),
      VDPCONNECT_REJECTED(3),
      VDPCONNECT_NETWORK_FAILURE(4),
      VDPCONNECT_CONNECTION_LOST(5),
      VDPCONNECT_SERVER_DISCONNECTED(6),
      VDPCONNECT_SERVER_ERROR(7),
      VDPCONNECT_DISPLAY_NOT_ENOUGH_MEM(8),
      VDPCONNECT_RESULT_UNSPECIFIED(9),
      VDPCONNECT_SERVER_DISCONNECTED_EXPIRED(10),
      VDPCONNECT_SERVER_DISCONNECTED_MANUAL_LOGOUT(11),
      VDPCONNECT_SERVER_DISCONNECTED_ADMIN_MANUAL(12),
      VDPCONNECT_SERVER_DISCONNECTED_RECONNECT(13),
      VDPCONNECT_SERVER_SVGA_DRIVER_INCOMPATIBLE(14),
      VDPCONNECT_TERA_DISCONNECT_HOST_DRIVER_MANUAL_USER_DISCONNECT(15),
      VDPCONNECT_TERA_DISCONNECT_HOST_DRIVER_INCOMPATIBLE_DRIVER_VERSION(16),
      VDPCONNECT_ENCRYPTION_MISMATCH(17),
      VDPCONNECT_SERVER_DISCONNECTED_AES_DISABLED_LOCALLY(18),
      VDPCONNECT_CERTIFICATE_REJECTED_INVALID(19),
      VDPCONNECT_CERTIFICATE_REJECTED_LEGACY(20),
      VDPCONNECT_SECURITY_FAILED_AT_FULL(21),
      VDPCONNECT_HOSTNAME_NOT_RESOLVABLE(22),
      VDPCONNECT_USER_INIT_DISCONNECT(23),
      VDPCONNECT_USER_INIT_DISCONNECTANDLOGOFF(24),
      VDPCONNECT_USER_INIT_RESET(25),
      VDPCONNECT_CLIENT_SHOULD_DISCONNECT(26),
      VDPCONNECT_GENERIC_LOGOUT(27),
      VDPCONNECT_GENERIC_APP_SHUTDOWN_RESTART(28),
      VDPCONNECT_MAX(100);

      private long reasonCode;
      VDPConnectionResult(long value) {
          reasonCode = value;
      }
      public long getValue() {
          return reasonCode;
      }
   }

   /*
    * This interface defines the callbacks will be utilized by mksVNCServer start-up and
    * connection errors
    *
    */
   public interface BlastHandlerAgent {
      /*
       * start-up failed notification callback.
       *
       * It is invoked on an error occurred during connecting with mksVNCServer.
       */
      public void blastServerConnectFailed();
      /*
       * Connection established notification callback.
       *
       * It is invoked on connecting with Blast mksControl agent established successfully
       */
      public void blastServerConnectionEstablished();
      /*
       * Connection lost notification callback.
       *
       * It is invoked when an established server connection is lost.
       */
      public void blastServerConnectionLost();
      /*
       * VNC client connect notification callback.
       *
       * It is invoked on notification of VNC client connected received.
       * 
       */
      public void blastServerClientConnected();
      /*
       * VNC client disconnect notification callback.
       *
       * It is invoked on notification of VNC client disconnected received.
       * 
       */
      public void blastServerClientDisconnected();
   }

   public boolean addVAuthToken(String token) {
      if (log.isDebugEnabled()) {
         log.debug("Adding vauth token: " + Redact.renderID(token));
      }

      if (mksControl.MKSControl_IsConnected()) {
         log.debug("Sending add vauth token request");
         try {
            mksControl.MKSControl_AddVauthToken(token);
         } catch (MKSControlException e) {
            log.error("Failed to add vauth token: " + e.getMessage());
            if (log.isDebugEnabled()) {
               log.debug("Failed to add vauth token: " + e.getMessage(), e);
            }
            return false;
         } catch (IllegalArgumentException e) {
            log.error("Failed to add vauth token: " + e.getMessage());
            if (log.isDebugEnabled()) {
              log.debug("Failed to add vauth token: " + e.getMessage(), e);
           }
            return false;
         }

         // send agent ping message to ensure commOrder synchronization
         log.debug("Sending ping to acknowledge vauth token request");
         try {
            // Ids come from a static counter shared by all handlers and by the ping in
            // notifyConnectSuccess(), so they only increase and any later response (>=
            // syncPingNum) also counts as the acknowledgement.
            syncPingNum = nextPingId.getAndIncrement();
            // If sending fails, the wait below still runs and the call normally returns false
            // after the 5 s timeout.
            mksControl.MKSControl_SendPing(syncPingNum);
         } catch (MKSControlException e) {
            // continue on
            log.debug("Failed to send ping message");
         }

         if (log.isDebugEnabled()) {
            log.debug("Waiting for ping response with seqNum " + syncPingNum);
         }

         // wait for ping response
         synchronized(syncObject) {
            try {
               if (lastPingResponseSeqNum < syncPingNum) {
                  syncObject.wait(PING_RESPONSE_TIMEOUT);
               }
            } catch (InterruptedException e) {
               // The vauth has been added anyway so this is ok!
               log.debug("Interrupted while waiting for ping response");
            }
         }

         // Interrupts and timeouts land here too; the token was sent, but the method returns false
         // unless the response was seen.
         if (lastPingResponseSeqNum >= syncPingNum) {

            log.debug("Ping response received to acknowledge vauth token request");
         } else {
            log.error("Timed out waiting for ping response to acknowledge vauth token request");
            return false;
         }

         return true;
      } else {
         log.error("Failed to add vauth token, not connected");
         return false;
      }
      
   }
   
   public boolean revokeVAuthToken(String token) {
      if (log.isDebugEnabled()) {
         log.debug("Revoking vauth token: " + Redact.renderID(token));
      }

      // No ping follows, unlike addVAuthToken(), so true means only that MKSControl accepted the
      // request.
      if (mksControl.MKSControl_IsConnected()) {
         try {
            mksControl.MKSControl_RevokeVauthToken(token);
         } catch (MKSControlException e) {
            log.error("Failed to revoke vauth token: " + e.getMessage());
            if (log.isDebugEnabled()) {
               log.debug("Failed to revoke vauth token: " + e.getMessage(), e);
            }
            return false;
         } catch (IllegalArgumentException e) {
            log.error("Failed to revoke vauth token: " + e.getMessage());
            if (log.isDebugEnabled()) {
              log.debug("Failed to revoke vauth token: " + e.getMessage(), e);
           }
            return false;
         }
         return true;
      } else {
         log.error("Failed to revoke vauth token, not connected");
         return false;
      }

   }
   /*
    * Start mksVNCServer and connect with it
    *
    * params:
    *    agent   : callback interface
    *    params  : parameter array passes to mksVNCServer
    *    scriptId: the script/EXE name of mksVNCServer
    *    startBlastServerTimeout : time in ms to wait for Blast Server to listen on the given
    *                    port before giving up with an exception.
    *
    * return:
    *    Throw:
    *    Exception if some error occurred during starting mksVNCServer or IPCClient
    *    IllegalArgumentException if some input arguments are invalid
    *
    *    BlastHandlerAgent.blastServerConnectFailed() if some error occurred during connecting
    *        with mksVNCServer.
    *    BlastHandlerAgent.blastServerConnectionEstablished() otherwise.
    */
   public void start(BlastHandlerAgent agent, List<String> params, String scriptId, int startBlastServerTimeout)
      throws IllegalArgumentException, Exception {
      // A second start() while running is ignored and keeps the earlier agent.
      if (running) {
         log.info("The blast session is running now");
         return;
      }
      if (agent != null) {
         // Assigned before params is checked, so a null params still leaves this agent set.
         handlerAgent = agent;
      } else {
         throw new IllegalArgumentException("BlastHandlerAgent is null");
      }
      int port = AsynSocketClient.getUnusedPort();
      String agentToMksToken = Utils.generateRandomString(RANDOM_TOKEN_LENGTH);
      String mksToAgentToken = Utils.generateRandomString(RANDOM_TOKEN_LENGTH);
      List<String> TokenParams = new ArrayList<String>();
      TokenParams.add(0, agentToMksToken);
      TokenParams.add(1, mksToAgentToken);


      if (params != null) {
         // Appends to the caller's list, so reusing the same list adds a second "-m" pair.
         params.add("-m");
         params.add(String.valueOf(port));
         if (log.isDebugEnabled()) {
            log.debug("The blast server will listen on the port: " + port);
         }
         LinuxUtilities.runScript(params, scriptId, TokenParams);
      } else {
         throw new IllegalArgumentException("params is null");
      }

      int waitTimeLimit = startBlastServerTimeout;
      if (log.isDebugEnabled()) {
         log.debug("Start blast server with timeout: " + waitTimeLimit + " ms");
      }
      int waitTimeInterval = 500;
      int waitTimeCnt = 0;
      boolean blasterListening = false;


      // Checks run every 500 ms from 0 up to and including the limit: 2000 ms gives checks at 0,
      // 500, 1000, 1500 and 2000, with a sleep after each miss, about 2.5 s at most. A negative
      // limit skips the loop and throws at once; 0 allows one check.
      for (; waitTimeCnt <= waitTimeLimit; waitTimeCnt += waitTimeInterval) {
         // Poll until Blast Server listens on the port or the timeout elapses.
         if (!blasterListening) {
            blasterListening = LinuxUtilities.getBlastServerListenStatus(String.valueOf(port));
            if (blasterListening) {
               break;
            }
         }
         // not listening yet..sleep then check again
         try {
            Thread.sleep(waitTimeInterval);
         } catch (java.lang.InterruptedException interrupt) {
            // If interrupted while sleeping we may as well continue, any remaining time left in the sleep
            // cycle will be small and if we are unlucky the Blast Server binding isn't listening yet we will
            // just have to wait again which isn't the end of the world.
            if (log.isDebugEnabled()) {
               log.debug("Interrupted while sleeping for " + waitTimeInterval);
            }
         }
      }
      // A break leaves waitTimeCnt within the limit; only running the loop out pushes it past.
      if (waitTimeCnt > waitTimeLimit) {
         log.error("Timed out waiting for Blast Server to listen on port: " + String.valueOf(port));
         throw new Exception("Timed out waiting for Blast Server to listen on port: " + String.valueOf(port));
      }
      // Set only after the server listens, so a timed-out start() does not block a later one.
      running = true;
      // init local object
      readState = new BlastControlReadState();
      
      mksControl = new MKSControl(this);
      // Same order as TokenParams given to the script: agent-to-MKS first, MKS-to-agent second.
      mksControl.MKSSetMagicNum(agentToMksToken, mksToAgentToken);
      
      IPCClient = new AsynSocketClient();
      IPCClient.start("MKSControlIPCThread", null, port, this);
   }

   /*
    * Stop mksVNCServer and close the connection with it
    */
   public void stop() {
      running = false;
      connectionId = -1;
      // Cleared so later IPC callbacks notify nobody.
      handlerAgent = null;
      // Releases any thread waiting in syncVNCDisconnectNotification().
      vncClientDisconnectSync.set(true);

      // stop IPCClient connection with MKSServer
      if (IPCClient != null) {
         IPCClient.stop();
         IPCClient = null;
      }

      //destroy MKSControl and disconnect from mksVNCServer if connected
      if (mksControl != null) {
         // Disconnect is sent only if the server had reported a successful connect.
         if (connectedToBlastServer) {
            mksControl.MKSControl_Disconnect();
         }
         mksControl = null;
      }
   }
   
   /*
    * Terminate VNC client with normal reason code
    * params:
    *   sync : true -- synchronization call; false -- no synchronization
    * return:
    *   false -- fail to terminate VNC client
    *   true -- suceess for VNC client termination
    */

   public boolean terminateVNCClient(boolean sync) {
      // Cleared before the checks so the next notifyVNCDisconnection() is what sets it; it stays
      // cleared even when this returns false.
      vncClientDisconnectSync.set(false);
      try {
         if (connectionId < 0 || !mksControl.MKSControl_IsConnected()) {
            return false;
         }
         // Reason code 0 with the INVALID error type marks a normal termination.
         mksControl.MKSControl_TerminateVNCClient(connectionId, 0, MKSControl.MKSControlErrorType.MKSCONTROL_ERROR_TYPE_INVALID);
         log.info("Terminate VNC client with reason code, sync: " + sync);

         if (sync) {
            syncVNCDisconnectNotification();
         }

         return true;
      } catch (MKSControlException e) {
         log.error("Fail to terminate VNC client: " + e.getMessage());
         return false;
      }
   }

   /*
    * Terminate VNC cleint with error termiante reason code
    * params:
    *   sync : true -- synchronization call; false -- no synchronization
    *   reason : termination reason
    * return:
    *   false -- fail to terminate VNC client
    *   true -- suceess for VNC client termination
    */

   public boolean terminateVNCClient(VDPConnectionResult reason, boolean sync) {
      vncClientDisconnectSync.set(false);
      try {
         if (connectionId < 0 || !mksControl.MKSControl_IsConnected()) {
            return false;
         }
         mksControl.MKSControl_TerminateVNCClient(connectionId, reason.getValue(),
               MKSControl.MKSControlErrorType.MKSCONTROL_ERROR_TYPE_VDPCONNECTION);
         log.info("Terminate VNC client with reason code "
            + reason.getValue() + ", sync: " + sync);

         if (sync) {
            syncVNCDisconnectNotification();
         }

         return true;
      } catch (MKSControlException e) {
         log.error("Fail to terminate VNC client: " + e.getMessage());
         return false;
      }
   }
   
   /*
    * Request mks server to exit gracefully
    */
   public void requestMKSExit() {
	      try {
	         // The exit request is sent only after a successful connect.
	         if (mksControl != null && connectedToBlastServer) {
	            mksControl.MKSControl_RequestMKSExit();
	         }
	      } catch (MKSControlException e) {
	         log.error("Fail to request MKS exit: " + e.getMessage());
	      }
   }


   public void syncVNCDisconnectNotification() {
      int count = 0;

      // Without a live connection no disconnect notification can arrive, so waiting would only run
      // out the timeout.
      if (!isConnected()) {
         if (log.isDebugEnabled()) {
            log.debug("Bypass sync for connection lost");
         }
         return;
      }

      // Polls once a second for up to SESSION_DISCONNECT_SYNC_TIMEOUT (8) tries. The
      // post-increment makes count 9 only when all 8 sleeps passed without the flag; an interrupt
      // just uses up one try.
      while ((!vncClientDisconnectSync.get()) && (count++ < SESSION_DISCONNECT_SYNC_TIMEOUT)) {
         try {
            if (log.isDebugEnabled()) {
               log.debug("Wait for VNC client complete termiante");
            }
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            log.debug("Interrupted while waiting for client terminate completely");
         }
      }

      if (log.isDebugEnabled() || count > SESSION_DISCONNECT_SYNC_TIMEOUT) {
         if (count > SESSION_DISCONNECT_SYNC_TIMEOUT) {
            log.debug("Session disconnect sync timeout");
            // reset sync 
            vncClientDisconnectSync.set(true);
         } else {
            log.debug("VNC client termianted completely");
         }
      }
   }

   /*
    * send mks connection request when server has ready to receive request
    */
   public void IPCConnectedCallback() throws IPCInterfaceException {
      try {
         if (mksControl != null) {
            mksControl.MKSControl_Connect();
         }
      } catch (MKSControlException e) {
         throw new IPCInterfaceException("Fail to invoke IPCConnectedCallback", e);
      }
   }


   /*
    * callback notify read from mksVNCServer
    *
    * params:
    *    buf  : buffer of data
    */
   public void IPCReadCallback(ByteBuffer buf) throws IllegalArgumentException, IPCInterfaceException {
      if (buf == null || buf.remaining() <=0) {
         throw new IllegalArgumentException("Illegal ByteBuffer");
      }
      try {
         while (buf.remaining() > 0) {
            // A read is armed only after read() sets used to false; each pass fills that buffer
            // once and marks it used again, so the loop drains buf only as fast as the read agent
            // re-arms the state through read() inside MKSControlReadComplete.
            if (readState != null && readState.used == false) {
               readState.used = true;
               // This replaces the len given to read(); the completed length is what is actually
               // moved here.
               readState.readlen = buf.remaining();
               // With 10 bytes free in readState.buffer and 25 in buf, the else branch copies 10,
               // reports readlen 10 and leaves 15 for the next pass; an exact fit also takes the
               // else branch with the same result.
               if (readState.buffer.remaining() > buf.remaining()) {
                   // read directly when buffer in readState  has more space
                   readState.buffer.put(buf);
               } else {
                   // copy to temp buffer when buffer in readState less space more buf
                   byte[] temp = new byte[readState.buffer.remaining()];
                   buf.get(temp);
                   readState.buffer.put(temp);
                   readState.readlen = temp.length;
               }

               readState.agent.MKSControlReadComplete(readState.buffer, readState.readlen);
            }
         }
      } catch (MKSControlException e) {
         log.error("Fail to parse data by mks control: " + e.getMessage());
         throw new IPCInterfaceException("Fail to parse data by mks control.", e);
      }
   }
   /*
    * callback notify connection problem or server shut down
    */
   public void IPCInterruptCallback(boolean isConnected) {
      if (isConnected == false) {
         // Read and cleared together, so only the first drop after a connect reports
         // blastServerConnectionLost().
         boolean connected = connectedToBlastServer;
         connectedToBlastServer = false;

         if (handlerAgent != null) {
            if (connected) {
               // Copied so stop() clearing handlerAgent does not affect the notification thread.
               final BlastHandlerAgent agent = handlerAgent;
               // Notify the connection loss from a separate thread.
               new Thread( new Runnable() {
                  public void run()  {
                     agent.blastServerConnectionLost();
                   }} ,"Connection Lost handler").start();
            } else {
               // A drop before notifyConnectSuccess() is reported as a connect failure, on the
               // calling IPC thread.
               handlerAgent.blastServerConnectFailed();
            }
         }
      } else {
         // A true flag means the link is still up, so this is only logged.
         log.warn("Blast server connection error occurred");
      }
   }

   public boolean isConnected() {
      // Needs mksControl from start(); true only after notifyConnectSuccess() and while MKSControl
      // still reports a connection.
      return (connectedToBlastServer && mksControl.MKSControl_IsConnected());
   }
   /*
    * read some character from mksVNCServer.data will buffered in MKSControl
    * The real read and notify will be triggered when enough data buffered in MKSControl
    *
    * params:
    *    buf  : buffer to put data
    *    len  : the length to read (can't bigger than the buffer len)
    *    agent: the call back for completed read
    */
   public void read(ByteBuffer buf, int len, MKSControlReadAgent agent) throws IllegalArgumentException {
     if (buf == null || buf.remaining() <=0) {
         throw new IllegalArgumentException("Illegal ByteBuffer");
      }

     if (agent == null) {
       throw new IllegalArgumentException("Illegal MKSControlReaAgent");
     }

     // Only one read can be pending: a call while a read is already armed (used false) is ignored,
     // and before start() readState is null so nothing is armed.
     if (readState != null && readState.used == true) {
         readState.agent = agent;
         readState.readlen = len;
         readState.buffer = buf;
         readState.used = false;
     }
   }

   /*
    * write data to mksVNCServer
    *
    * params:
    *    buf  : buffer of data
    */
   public void write(ByteBuffer buf) {
      if (buf == null || buf.remaining() <=0) {
        throw new IllegalArgumentException("Illegal ByteBuffer");
      }
      // Before start() or after stop(), the data is logged and dropped.
      if (IPCClient != null) {
         IPCClient.send(buf);
      } else {
         log.error("Failed to write data to mksVNCServer: IPCClient is null");
      }
   }

   public void ping(long seqNum) {
      log.debug("Recv ping message with " + seqNum + " seqNum");
   }

   public void pingResponse(long seqNum) {
      log.debug("Recv ping response message with " + seqNum + " seqNum");

      // update last ping response sequence number
      lastPingResponseSeqNum = seqNum;

      // notify any waiters
      if (seqNum >= syncPingNum) {
         synchronized(syncObject)
         {
            syncObject.notifyAll();
         }
      }
   }

   public void notifyVNCConnection(long connectionId, byte[] vauth) {
      log.debug("Recv notifyVNCConnection message with " + connectionId + " connectionId");

      // Replaces any id still held from an earlier client.
      this.connectionId = connectionId;

      if (handlerAgent != null) {
         handlerAgent.blastServerClientConnected();
      }
   }

   public void notifyVNCDisconnection(long connectionId) {
      log.debug("Recv notifyVNCDisconnection message with " + connectionId + " connectionId");

      // Only one VNC connection is tracked; a mismatched id is logged but still notifies the agent
      // and releases the sync wait.
      if (this.connectionId == connectionId) {
         this.connectionId = -1;
      } else {
         log.error(connectionId + " connectionId in "
               + "notifyVNCDisconnection message don't match that expected " + this.connectionId);
      }

      if (handlerAgent != null) {
         handlerAgent.blastServerClientDisconnected();
      }

      // notify sync
      vncClientDisconnectSync.set(true);
   }

   public void notifyConnectSuccess() {
      log.debug("Recv notifyConnectSuccess message");

      // Set before the callback so the agent already sees isConnected() as true.
      connectedToBlastServer = true;

      if (handlerAgent != null) {
         handlerAgent.blastServerConnectionEstablished();
      }

      // after successful connection, need send from agent side an agent ping
      // message to ensure the comm being synchronized
     try {
        // Uses a fresh id, not syncPingNum; its response only advances lastPingResponseSeqNum.
        mksControl.MKSControl_SendPing(nextPingId.getAndIncrement());
     } catch (MKSControlException e) {
        // continue on
        log.debug("Failed to send ping message");
     }
   }

   /*
    * Define and call stuff used to manage the reading logic from mksVNCServer asynchronously
    */
   private class BlastControlReadState {
      public ByteBuffer buffer;
      public int readlen;
      public MKSControlReadAgent agent;
      public boolean used;

      public BlastControlReadState() {
         buffer = null;
         readlen = -1;
         agent = null;
         // Starts as used, so no bytes are delivered until read() supplies a buffer and agent.
         used = true;
      }
   }
}

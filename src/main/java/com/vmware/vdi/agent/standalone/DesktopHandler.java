/*
 * Runs one remote desktop for the agent, from preparing the desktop to tearing it down. Broker
 * requests arrive as DesktopRequestTask objects and helper-process notifications arrive as
 * DesktopEventTask objects, and both are funnelled into two queues that triggerProcessQueue drains
 * on one thread at a time. A non-concurrent request stays pending at the head of requestQueue
 * until completeRequestTask or cancelRequestTask removes it, usually after the matching IPC reply
 * or event arrives. The shared state is desktopStatus (INIT, then READY or LOGGED, then UNLOGGING,
 * then END), screenLockStatus, the current, pending-reconnect and expired Session objects, and
 * primaryBlastConnectionId. Timers on one shared java.util.Timer drive the pending, TTL, logoff,
 * empty, pre-launch, lock and destroy deadlines, and per-connection helper processes are started
 * and stopped over IPC as client connections come and go.
 */
package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.common.AgentResponseCodes;
import com.vmware.vdi.agent.common.Protocol;
import com.vmware.vdi.agent.common.Session;
import com.vmware.vdi.agent.common.SessionTimer;
import com.vmware.vdi.agent.common.SessionType;
import com.vmware.vdi.agent.common.ShadowSession;
import com.vmware.vdi.agent.common.message.BrokerAgentRequest;
import com.vmware.vdi.agent.common.message.ConfigureSessionRequest;
import com.vmware.vdi.agent.common.message.DisableRequest;
import com.vmware.vdi.agent.common.message.DisconnectSessionRequest;
import com.vmware.vdi.agent.common.message.KillSessionRequest;
import com.vmware.vdi.agent.common.message.LockAcknowledgeRequest;
import com.vmware.vdi.agent.common.message.LogoutSessionRequest;
import com.vmware.vdi.agent.common.message.LookupAccountInfoResponse;
import com.vmware.vdi.agent.common.message.MessageBoxRequest;
import com.vmware.vdi.agent.common.message.StartProcessRequest;
import com.vmware.vdi.agent.common.message.StartSessionRequest;
import com.vmware.vdi.agent.common.message.StoreSessionCertificateRequest;
import com.vmware.vdi.agent.standalone.SessionRecorder.SessionRecorderIPCEvent;
import com.vmware.vdi.agent.standalone.SessionRecorder.SessionRecorderIPCHandler;
import com.vmware.vdi.agent.standalone.SessionRecorder.SessionRecorderIPCRequestEvent;
import com.vmware.vdi.agent.standalone.SessionRecorder.SessionRecorderIPCResponseEvent;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCEvent;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCRequestFactory;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCResponseEvent;
import com.vmware.vdi.agent.standalone.certLogon.CertLogonUtils;
import com.vmware.vdi.agent.standalone.collaboration.CollabHandler;
import com.vmware.vdi.agent.standalone.collaboration.CollabIPCEvent;
import com.vmware.vdi.agent.standalone.desktopController.DesktopControllerIPCEvent;
import com.vmware.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.vmware.vdi.agent.standalone.desktopController.DesktopControllerIPCResponseEvent;
import com.vmware.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCEvent;
import com.vmware.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.vmware.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCResponseEvent;
import com.vmware.vdi.agent.standalone.desktopTask.ConfigureSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopRequestTask;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopTimeoutEvent;
import com.vmware.vdi.agent.standalone.desktopTask.DisableAgentTask;
import com.vmware.vdi.agent.standalone.desktopTask.DisconnectSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.KillSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.LockAcknowledgeTask;
import com.vmware.vdi.agent.standalone.desktopTask.LockAcknowledgeTimer;
import com.vmware.vdi.agent.standalone.desktopTask.LogoutSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.LookupAccountResponseTask;
import com.vmware.vdi.agent.standalone.desktopTask.MessageBoxTask;
import com.vmware.vdi.agent.standalone.desktopTask.StartProcessTask;
import com.vmware.vdi.agent.standalone.desktopTask.StartSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.StartShadowSessionTask;
import com.vmware.vdi.agent.standalone.desktopTask.StoreSessionCertificateTask;
import com.vmware.vdi.agent.standalone.ipc.IpcConnectionMgr;
import com.vmware.vdi.agent.standalone.rdeServer.RdeServerIPCEvent;
import com.vmware.vdi.agent.standalone.rdeServer.RdeServerIPCHandler;
import com.vmware.vdi.agent.standalone.utility.DisplayTopology;
import com.vmware.vdi.agent.standalone.utility.LinuxUtilities;
import com.vmware.vdi.agent.standalone.utility.PamAuthNative;
import com.vmware.vdi.agent.standalone.utility.TimingProfiler;
import com.vmware.vdi.agent.standalone.utility.UserSidUtils;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonutils.Redact;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.logger.NDC;
import com.vmware.vdi.mfwj.PropertyBag;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of SessionTimer, DesktopTimer, SsoHandler and
 * LockAcknowledgeTimer, so those objects can call back into this handler when a deadline passes or
 * a lock notification must be resent. Each instance owns exactly one desktop, identified by
 * desktopId.
 */
public class DesktopHandler implements SessionTimer.SessionTimerOwner, DesktopTimer.DesktopTimerOwner,
      SsoHandler.SsoHandlerAgent, LockAcknowledgeTimer.LockAcknowledgeTimerOwner  {
   private static Logger log = Logger.getLogger(DesktopHandler.class);
   /**
    * Counter shared by every handler in the process. incrementAndGet in the constructor gives the
    * first handler desktopId 1, and later handlers get increasing ids. The value 0, which is
    * passed as a request id in many IPC calls, is therefore not used as a desktop id.
    */
   private static AtomicLong nextID = new AtomicLong();
   /**
    * Length passed to Utils.generateRandomString for both the primary session token and the
    * recording session token.
    */
   public static final int BLAST_VAUTH_TOKEN_LENGTH = 40;
   /**
    * Seconds and retry count handed to LockAcknowledgeTimer in startLockAckTimer. That class
    * decides how they are applied when it calls back ResendLockNotification.
    */
   private static final long LOCK_ACKNOWLEDGE_TIMEOUT = 30L; //30 sec
   private static final long LOCK_ACKNOWLEDGE_RETRIES = 3L;
   /**
    * Minutes of grace given by the logoff timer when the disconnect timeout is -1 and the
    * disconnect reason is VDPCONNECT_SERVER_DISCONNECTED_RECONNECT, so a session taken over by
    * another client is not logged off at once.
    */
   private static final int DISCONNECT_GRACE_MINS = 1;
   /**
    * Deadlines in seconds for the three DesktopTimer modes: waiting for the DesktopReady event,
    * waiting for a normal logoff before it is forced, and waiting for a requested screen lock to
    * be confirmed.
    */
   private static final int PREPARE_DESKTOP_TIMEOUT_SECS = 100;
   private static final int DESTROY_DESKTOP_TIMEOUT_SECS = 15;
   private static final int LOCK_DESKTOP_TIMEOUT_SECS = 8;
   /**
    * Seconds handed to each AsyncUnlockThread, which passes the value to the PAM authentication in
    * SsoHandler.pamAuthenticate.
    */
   private static final long PAM_AUTH_TIMEOUT_SECS = 60;
   private static final String WATERMARK_FILE_PREFIX = "vmw_watermark.";
   /**
    * JSON keys under which generateSessionInfo reports the current session's connect time and
    * disconnect time to the session recorder.
    */
   private static final String PRIMARY_SESSION_START_TIME =
         "BlastExtreme_PrimarySession_StartTime";
   private static final String PRIMARY_SESSION_END_TIME =
         "BlastExtreme_PrimarySession_EndTime";
   private static final String RECORDING_SESSION_DISPLAY_TOPOLOGY =
         "BlastExtreme_RecordingSession_DisplayTopology";

   /**
    * Connection types carried by BlastIPCEvent.getConnectionType. The recorder receives them as
    * strings; for example, processGetRecordingSessionInfo sends "2" for a recording session.
    */
   private static final long BLAST_SESSION_PRIMARY = 0;
   private static final long BLAST_SESSION_COLLABORATION = 1;
   private static final long BLAST_SESSION_RECORDING = 2;
   
   // Tracks if this desktop has already been used.
   private boolean isUsed = false;
   // Set when the desktop is logged in a console session.
   private boolean isConsoleDesktop = false;
   /**
    * Copied from the DesktopReady event. A fresh connection while the desktop is READY and this
    * flag is true makes the post-connection script run with -r.
    */
   private boolean isXdmcp = false;
   private long desktopId;
   private int retryDesktopCount = 0;
   private DesktopType desktopType;
   /**
    * Display and X authority path reported by DesktopReady. Per-display file names drop the first
    * character of xdisplay; for example, a display ":10" gives the suffix "10" in
    * "vmw_desktopid.10". The screen-lock file appends the whole value instead.
    */
   private String xdisplay;
   private String xauthority;
   /**
    * Token from the DesktopReady event. It is registered with IpcConnectionMgr.prepareClientMagic
    * and handed to the CollabUI process when that process is started.
    */
   private String ipcToken;
   /**
    * Ports reported by the SessionReady event. They are only exposed through getTcpPort and
    * getUdpPort.
    */
   private int tcpPort;
   private int udpPort;
   private DesktopNotifyAgent notifyAgent;
   /**
    * Replaced by the maps of each start session request that is accepted. clientInfo feeds the
    * watermark and DPI files, the keyboard layout, the locale and the recorder session info.
    * policies is read only for the allowUSB key.
    */
   private Map<String, String> clientInfo;
   private Map<String, String> policies;
   /**
    * Environment map from the DesktopLogged event, with VMW_DESKTOP_ID added. It is passed to
    * every helper process and script started afterwards, and it stays null until the desktop is
    * logged in.
    */
   private Map<String, String> desktopEnvs = null;
   private Map<String, String> recorderSessionInfo;
   private StandaloneAgentConfig config = null;
   /**
    * Per-desktop policy object built by createUEMConfig. Its file path is handed to the rdeSvc,
    * CDR, clipboard and USB helpers, and cleanUEMConfig cleans and drops it.
    */
   private UEMNonPersistentConfig uemConfig = null;
   // Non-null once a start session request is handled
   private Session session = null;
   //Non-null once user is waiting re-connect a session
   private Session pendingReconnectSession = null;
   // Non-null if session timer or other events killed session
   private Session expiredSession = null;
   // Equals active blast worker connectionId or -1
   private long primaryBlastConnectionId = -1;
   // The external blast port.
   private int blastExternalPort = -1;
   // VAuth token of the primary blast session.
   private String blastProtocolVAuthToken;
   /**
    * Regenerated on every PrepareRecordingSession request. It is returned to the recorder in
    * GetSessionInfo responses.
    */
   private String sessionRecordingVAuthToken;
   // For helpdesk support
   private HelpdeskHandler helpdeskHandler = null;
   /**
    * Null unless collaboration is both installed and enabled in the config, which the constructor
    * checks once.
    */
   private CollabHandler collabHandler = null;

   // resends the lock notification until it is acknowledged
   private LockAcknowledgeTimer lockAcknowledgeTimer = null;
   /**
    * Set when a disable request with reset "true" is handled. While it is true, a DesktopLogged
    * event returns before the desktop is marked LOGGED.
    */
   private AtomicBoolean sessionDisabled = new AtomicBoolean(false);

   /**
    * Values passed to DesktopNotifyAgent.notifySessionEvent; the listener reads the details from
    * this handler.
    */
   public enum SessionEventType { SESSION_CONNECTED, SESSION_DISCONNECTED, SESSION_LOGIN, SESSION_END, SESSION_PENDING,
      SESSION_PENDING_EXPIRED, SESSION_PENDING_STOP, SESSION_SCREEN_LOCKED, SESSION_LOGON_TIMING_PROFILER }

   public enum DesktopType {
      DESKTOP_GNOME ("GNOME"),
      DESKTOP_KDE ("KDE"),
      DESKTOP_MATE ("MATE"),
      DESKTOP_UNKNOWN ("UNKNOWN");

      private final String text;

      private DesktopType(final String text) {
         this.text = text;
      }

      @Override
      public String toString() {
         return text;
      }

      /**
       * Matches the name case-insensitively against each type's display text. Null, empty or
       * unmatched names give DESKTOP_UNKNOWN; for example, "gnome" gives DESKTOP_GNOME and
       * "unknown" also gives DESKTOP_UNKNOWN.
       */
      public static DesktopType GetDesktopType(final String name) {
         if (StringUtils.isEmpty(name)) {
            return DESKTOP_UNKNOWN;
         }

         for (DesktopType type: DesktopType.values()) {
            if (name.compareToIgnoreCase(type.toString()) == 0) {
               return type;
            }
         }

         return DESKTOP_UNKNOWN;
      }
   }

   /**
    * Lifecycle of the desktop. A non-console desktop goes INIT, then READY when the daemon reports
    * it, then LOGGED at user login; a console desktop goes from INIT straight to LOGGED.
    * doLogoutDesktop moves it to UNLOGGING, and endDesktop sets END, after which doLogoutDesktop
    * does nothing.
    */
   public enum DesktopStatus {
      DESKTOP_INIT,
      DESKTOP_READY,
      DESKTOP_LOGGED,
      DESKTOP_UNLOGGING,
      DESKTOP_END,
   }

   /**
    * SCREEN_LOCKING is set only by lockScreen(true) and is ended by the LockedScreen event.
    * SCREEN_UNLOCKING is set when an unlock is requested or when the asynchronous PAM unlock
    * starts.
    */
   public enum ScreenLockStatus {
      SCREEN_UNLOCKING,
      SCREEN_UNLOCKED,
      SCREEN_LOCKING,
      SCREEN_LOCKED,
   }

   /**
    * Callbacks through which the handler reports request results, error replies, collaboration
    * events and session events back to the agent's broker side.
    */
   public interface DesktopNotifyAgent {

      public void notifyAgentErrorResponse(String jmsMessageId, String requestId, AgentResponseCodes.AgentErrorCode errorCode, String message);

      public void notifyAgentLockedErrorResponse(String jmsMessageId, String requestId, String message);

      public void notifyAgentResponse(BrokerAgentRequest request, DesktopHandler desktop);

      public void notifySessionEvent(SessionEventType eventType, DesktopHandler desktop);

      public void notifyAgentCollabEvent(CollabHandler.CollaborationEventType collabEventType, CollabIPCEvent collabEvent, CollabHandler collabHandler, ShadowSession shadowSession);

      public void notifyMqttAgentDisconnectErrorResponse(String requestId, String dspecId, AgentResponseCodes.AgentErrorCode errorCode, String message);

   }

   /**
    * The log helpers prefix each message with desktopId through Utils.logFormat. The debug and
    * trace helpers check the level first, so the message is not formatted when that level is off.
    */
   private void Log_Error(String message){
      log.error(Utils.logFormat(desktopId, message));
   }

   private void Log_Warn(String message) {
      log.warn(Utils.logFormat(desktopId, message));
   }

   private void Log_Info(String message) {
      log.info(Utils.logFormat(desktopId, message));
   }

   private void Log_Debug(String message) {
      if (log.isDebugEnabled()) {
         log.debug(Utils.logFormat(desktopId, message));
      }
   }

   private void Log_Trace(String message) {
      if (log.isTraceEnabled()) {
         log.trace(Utils.logFormat(desktopId, message));
      }
   }

   /**
    * Takes the next desktopId. The shared Timer is used for every timer this handler starts. The
    * helpdesk and collaboration handlers are created once, from the config flags as they are at
    * construction.
    */
   public DesktopHandler(final DesktopNotifyAgent notifyAgent, final StandaloneAgentConfig config,
                         final Timer sharedSessionTimer) {
      this.desktopId = nextID.incrementAndGet();
      this.notifyAgent = notifyAgent;
      this.config = config;
      this.sharedSessionTimer = sharedSessionTimer;

      // Other code tests config.isHelpDeskEnabled() rather than testing helpdeskHandler for null
      // before using it.
      if (config.isHelpDeskEnabled()) {
         this.helpdeskHandler = new HelpdeskHandler();
      }

      // Both the installed flag and the enabled flag must be true. The debug message tells which
      // of the two was missing.
      if (config.isCollabInst() && config.isCollaborationEnabled()) {
         this.collabHandler = new CollabHandler(this, this.notifyAgent);
      } else {
         Log_Debug("Collaboration is" + (config.isCollabInst() ? " disabled by Agent" : " not installed"));
      }
   }

   public boolean isSingletonMode() {
      return this.config.isSingletonMode();
   }

   public void setUsedDesktop() {
      this.isUsed = true;
   }

   public boolean isUsedDesktop() {
      return this.isUsed;
   }

   /**
    * A value of -1 means no primary client connection. primaryBlastConnectionId is set in
    * processSessionConnectedEvent and reset in primarySessionDisconnected.
    */
   public boolean isClientConnected() {
      return this.primaryBlastConnectionId != -1;
   }

   public boolean isPrimarySession(long connectionType) {
      return (connectionType == BLAST_SESSION_PRIMARY) ? true : false;
   }

   public boolean isCollaborationSession(long connectionType) {
      return (connectionType == BLAST_SESSION_COLLABORATION) ? true : false;
   }

   public boolean isRecordingSession(long connectionType) {
      return (connectionType == BLAST_SESSION_RECORDING) ? true : false;
   }

   public String sessionTypeToString(long connectionType) {
      if (connectionType == BLAST_SESSION_PRIMARY) {
         return "Primary";
      } else if (connectionType == BLAST_SESSION_COLLABORATION) {
         return "Collaboration";
      } else if (connectionType == BLAST_SESSION_RECORDING) {
         return "Recording";
      } else {
         return "Unknown";
      }
   }

   public boolean shouldNotifySessionRecorder(long connectionType) {
      return isPrimarySession(connectionType) || isRecordingSession(connectionType);
   }

   /**
    * Checks, in order, that SSO is installed, that the agent enables it, that the session's
    * credentials give a supported SSO type, and, for certificate logon, that TrueSSO is installed.
    * The first check that fails returns false and logs the reason at debug level.
    */
   public boolean isSsoAvailable() {
      if (config.isSsoInstalled() == false) {
         Log_Debug("The SSO isn't installed");
         return false;
      }

      if (config.isEnableSSO() == false) {
         Log_Debug("SSO is disabled by agent.");
         return false;
      }

      SsoHandler.SSOAuthType authType = SsoHandler.getSsoAuthType(session);
      if (authType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT) {
         Log_Debug("SSO is disabled by broker.");
         return false;
      }

      if ((authType == SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON)
             && (config.isTrueSsoInstalled() == false)) {
         Log_Debug("The TrueSSO isn't installed");
         return false;
      }
      return true;
   }

   public long getDesktopId() {
      return this.desktopId;
   }

   public long getPrimaryConnectionId(){
      return this.primaryBlastConnectionId;
   }

   public Session getPendingSession() {
      return this.pendingReconnectSession;
   }

   /**
    * While a reconnect is pending, the pending session is the one that requests act on; otherwise
    * it is the current session.
    */
   public Session getWorkSession() {
      return pendingReconnectSession==null ? session : pendingReconnectSession;
   }

   public Session getExpiredSession() {
      return this.expiredSession;
   }

   public synchronized String getLockId() {
      if (lockAcknowledgeTimer != null)
         return lockAcknowledgeTimer.getLockId();
      else
         return null; 
   }

   public boolean isDesktopLocked() {
      return (screenLockStatus.get() == ScreenLockStatus.SCREEN_LOCKED);
   }

   public PropertyBag getTimingRoot() {
      return this.timingRoot;
   }

   public DesktopStatus getDesktopStatus() {
      return this.desktopStatus.get();
   }

   public String getVAuthToken() {
      return this.blastProtocolVAuthToken;
   }

   public String getRecordingVauthToken() {
         return this.sessionRecordingVAuthToken;
   }

   public Map<String,String> getClientInfo() {
      return this.clientInfo;
   }

   public HelpdeskHandler getHelpdeskHandler() {
      return this.helpdeskHandler;
   }

   public CollabHandler getCollabHandler() {
      return this.collabHandler;
   }

   /**
    * Starts the 100-second prepare-desktop deadline, which onPrepareDesktopTimeout handles if no
    * DesktopReady arrives. In console mode, SSO info marked "unsupport" is sent to the daemon at
    * once.
    */
   public synchronized void start() {
      startPrepareDesktopTimer(PREPARE_DESKTOP_TIMEOUT_SECS);
      if (this.config.isConsoleMode()) {
         DesktopDaemonIPCHandler.sendSsoInfo(0, desktopId, null, null, "unsupport", null);
      }
   }

   /**
    * Forces a logout and then cancels every timer. The timers are stopped even when
    * doLogoutDesktop returns early because the desktop has already ended.
    */
   public void stop() {
      doLogoutDesktop(0, true);

      stopPrepareDesktopTimer();
      stopDestroyDesktopTimer();
      stopLockDesktopTimer();
      stopPreLaunchSessionTimer();
      stopPendingSessionTimer();
      stopActiveSessionTimer();
      stopLockAckTimer();
      stopLogoffSessionTimer();
      stopEmptySessionTimer();
   }

   /**
    * Desktop handler needs to handle the events in order, so non-concurrent
    * events are put on a queue; concurrent events are handled right away.
    *
    * @param event
    */
   protected void submitEventTask(DesktopEventTask event) {
      // Concurrent events bypass the queue and run on the caller's thread at once; ordered events
      // wait their turn in eventQueue.
      Log_Debug("Submit event task");

      if (event.isConcurrent() == false) {
         eventQueue.add(event);
         triggerProcessQueue();
      } else {
         processEventTask(event);
      }
   }

   /**
    * When broker issues multiple requests to agent, the agent need to handle each request
    * by the order.
    * Non-concurrent requests are put on a queue with a timeout timer.
    *
    * @param request
    */
   protected void submitRequestTask(DesktopRequestTask request) {
      // The timeout timer starts before the task is queued, so time spent waiting behind other
      // requests counts toward the timeout.
      Log_Debug("Submit request task");

      if (request.isConcurrent() == false) {
         request.startTimer(sharedSessionTimer);
         requestQueue.add(request);
         triggerProcessQueue();
      } else {
         processRequestTask(request);
      }
   }

   /**
    * Many processes are used to handle a request, so the requests are handled asynchronous.
    * We need to pause the request queue when waiting a request to be completed, and resume it
    * once the request has been completed.
    */
   protected void triggerProcessQueue() {
      // Only one thread drains the queues at a time. A caller that finds the flag already set
      // returns at once and relies on the running drainer to pick up the task it just added.
      synchronized (processQueue) {
         if (!processQueue.compareAndSet(false, true)) {
            return;
         }
      }

      while (processQueue.get()) {
         DesktopEventTask event = null;
         DesktopRequestTask request = null;

         synchronized(processQueue) {
            // Each round polls one event and peeks at the head request. Events always go first,
            // and a request runs only when no event is waiting and the head is not already
            // pending. For example, with a pending StartSessionTask at the head, later requests
            // wait while SessionReady and other events keep flowing.
            event = eventQueue.poll();

            request = requestQueue.peek();
            if (request != null && request.isPending() == true || request == null) {
               if (event == null) {
                  // The flag is cleared inside the same lock used by the compareAndSet in
                  // submitters. A task added after the poll makes its submitter wait for this
                  // lock, then find the flag false and start draining itself.
                  processQueue.set(false);
                  return;
               }
            }
         }

         if (event != null) {
            processEventTask(event);
         } else {
            processRequestTask(request);
         }
      }
   }

   protected void processRequestTask(DesktopRequestTask task) {
      // Marking the task pending before dispatch keeps triggerProcessQueue from running the same
      // head request again while it waits for an asynchronous IPC reply. Concurrent tasks are
      // marked as well.
      task.setPending(true);

      try {
         if (task instanceof StartSessionTask) {
            Log_Debug("Process start session task.");
            this.processStartSessionTask((StartSessionTask)task);

         } else if (task instanceof DisconnectSessionTask) {
            Log_Debug("Process disconnect session task");
            this.processDisconnectSessionTask((DisconnectSessionTask)task);

         } else if (task instanceof LogoutSessionTask) {
            Log_Debug("Process logout session task");
            this.processLogoutSessionTask((LogoutSessionTask)task);

         } else if (task instanceof KillSessionTask) {
            Log_Debug("Process kill session task");
            this.processKillSessionTask((KillSessionTask)task);

         } else if (task instanceof MessageBoxTask) {
            Log_Debug("Process show message box task");
            this.processMessageBoxTask((MessageBoxTask)task);

         } else if (task instanceof LockAcknowledgeTask) {
            Log_Debug("Process lock acknowledge task");
            this.processLockAcknowledgeTask((LockAcknowledgeTask)task);

         } else if (task instanceof StartProcessTask) {
            Log_Debug("Process start process task");
            this.processStartProcessTask((StartProcessTask)task);

         } else if (task instanceof ConfigureSessionTask) {
            Log_Debug("Process configure session task");
            this.processConfigureSessionTask((ConfigureSessionTask)task);

         } else if (task instanceof DisableAgentTask) {
            Log_Debug("Process disable session task");
            this.processDisableAgentTask((DisableAgentTask)task);

         } else if (task instanceof LookupAccountResponseTask) {
            Log_Debug("Process start lookup account task");
            this.processLookupAccountResponseTask((LookupAccountResponseTask)task);

         } else if (task instanceof StartShadowSessionTask) {
            Log_Debug("Process start shadow session task");
            this.processStartShadowSessionTask((StartShadowSessionTask)task);

         } else if (task instanceof StoreSessionCertificateTask) {
            Log_Debug("Process store session certificate task");
            this.processStoreSessionCertificateTask((StoreSessionCertificateTask)task);

         } else {
            Log_Error("Unsupported message type received: " + task);
         }
      } catch (Exception e) {
         // A thrown exception is only logged. A queued task stays at the head until its timeout
         // timer calls onRequestTaskTimeout, which cancels it and lets the queue move on.
         Log_Error("Failed to process jms request " + task +
                  ", Error: " + Utils.printExceptionStack(e));
      }
   }

   protected void processEventTask(DesktopEventTask task) {
      try {
         // Blast, controller and daemon events are dispatched by their event-type string, compared
         // case-insensitively. Unknown types are logged and dropped.
         if (task instanceof BlastIPCResponseEvent) {
            Log_Debug("Process blast server ipc response event.");
            BlastIPCResponseEvent bre = (BlastIPCResponseEvent)task;
            this.processBlastResponseEvent(bre);
            
         } else if (task instanceof BlastIPCEvent) {
            BlastIPCEvent bse = (BlastIPCEvent)task;
            String type = bse.getEventType();
            Log_Debug("Process blast server ipc event: " + type);
            if (type.equalsIgnoreCase("SessionReady")) {
               this.processSessionReadyEvent(bse);

            } else if (type.equalsIgnoreCase("RecordingSessionReady")) {
               this.processRecordingSessionReadyEvent(bse);

            } else if (type.equalsIgnoreCase("SessionConnected")) {
               this.processSessionConnectedEvent(bse);

            } else if (type.equalsIgnoreCase("SessionDisconnected")) {
               this.processSessionDisconnectedEvent(bse);

            } else if (type.equalsIgnoreCase("SessionDestroyed")) {
               this.processSessionDestroyedEvent(bse);

            } else if (type.equalsIgnoreCase("SessionRegainControl")) {
               this.processSessionRegainControlEvent(bse);

            } else {
               Log_Error("Unsupported blast server IPC message type: " + type);
            }
         } else if (task instanceof DesktopControllerIPCResponseEvent) {
            Log_Debug("Process desktop controller ipc response event.");
            DesktopControllerIPCResponseEvent dre = (DesktopControllerIPCResponseEvent)task;
            this.processDesktopControllerResponseEvent(dre);

         } else if (task instanceof DesktopControllerIPCEvent) {
            DesktopControllerIPCEvent dse = (DesktopControllerIPCEvent)task;
            String type = dse.getEventType();
            Log_Debug("Process desktop controller ipc event: " + type);
            if (type.equalsIgnoreCase("DesktopLogged")) {
               this.processDesktopLoggedEvent(dse);

            } else if (type.equalsIgnoreCase("LockedScreen")) {
               this.processDesktopLockedEvent(dse);

            } else if (type.equalsIgnoreCase("UnlockedScreen")) {
               this.processDesktopUnlockedEvent(dse);

            } else if (type.equalsIgnoreCase("DesktopControllerLost")) {
               this.processDesktopControllerLostEvent(dse);

            } else {
               Log_Error("Unsupported desktop controller IPC message type: " + type);
            }
         } else if (task instanceof DesktopDaemonIPCResponseEvent) {
            Log_Debug("Process desktop daemon ipc response event.");
            DesktopDaemonIPCResponseEvent dsre = (DesktopDaemonIPCResponseEvent)task;
            this.processDesktopDaemonResponseEvent(dsre);
            
         } else if (task instanceof DesktopDaemonIPCEvent) {
            DesktopDaemonIPCEvent dsse = (DesktopDaemonIPCEvent)task;
            String type = dsse.getEventType();
            Log_Debug("Process desktop daemon ipc event: " + type);
            if (type.equalsIgnoreCase("DesktopReady")) {
               this.processDesktopReadyEvent(dsse);

            } else if (type.equalsIgnoreCase("DesktopDestroyed")) {
               this.processDesktopDestroyedEvent(dsse);

            } else {
               Log_Error("Unsupported desktop daemon IPC message type: " + type);
            }
         } else if (task instanceof RdeServerIPCEvent) {
               RdeServerIPCEvent rse = (RdeServerIPCEvent) task;
               String type = rse.getEventType();

               Log_Debug("Process rdeSvc ipc event: " + type);

               if (type.equalsIgnoreCase("QUERYUSERLOGON")) {
                  this.processQueryUserLogonEvent(rse);
               } else if (type.equalsIgnoreCase("QUERYSCREENLOCK")) {
                  this.processQueryScreenLockEvent(rse);
               } else if (type.equalsIgnoreCase("REMOTE_CONTENT_CHANGED")) {
                  this.processRemoteContentChangedEvent(rse);
               } else {
                  Log_Error("Unsupported rdeServer IPC message type " + type);
               }
         } else if (task instanceof CollabIPCEvent) {
            CollabIPCEvent cle = (CollabIPCEvent) task;
            Log_Debug("Process collab ipc event: " + cle.getEventType());

            this.processCollabEvent(cle);
         } else if (task instanceof DesktopTimeoutEvent) {
            DesktopTimeoutEvent dte = (DesktopTimeoutEvent)task;
            Log_Debug("Process desktop timeout event: " + dte.getEventType());

            this.processTimeoutEvent(dte);
         } else if (task instanceof SessionRecorderIPCEvent) {
            SessionRecorderIPCEvent srie = (SessionRecorderIPCEvent)task;
            String type = srie.getEventType();

            Log_Debug("Process session recorder ipc event: " + type);
            if (type.equalsIgnoreCase("SessionRecorderInitialized")) {
               this.processRecordingSessionInitialize(srie);
            } else {
               Log_Error("Unsupported sesion recording ipc notification.");
            }
         } else if (task instanceof SessionRecorderIPCRequestEvent) {
            SessionRecorderIPCRequestEvent srre = (SessionRecorderIPCRequestEvent)task;
            String type = srre.getEventType();

            Log_Debug("Process session recorder ipc request event: " + type);
            if (type.equalsIgnoreCase("PrepareRecordingSession")) {
               this.processPrepareSessionRecordingSession(srre);
            } else if (type.equalsIgnoreCase("GetSessionInfo")) {
               this.processGetRecordingSessionInfo(srre);
            } else if (type.equalsIgnoreCase("TerminateRecordingSession")) {
               this.processTerminateRecordingSession(srre);
            } else if (type.equalsIgnoreCase("SessionRecorderMessageBox")) {
               this.processRecordingMessageBox(srre);
            } else {
               Log_Error("Unsupported session recording ipc request " + type);
            }
         } else if (task instanceof SessionRecorderIPCResponseEvent) {
            SessionRecorderIPCResponseEvent srire = (SessionRecorderIPCResponseEvent)task;
            Log_Debug("Process session recording ipc response: " + srire.getName());
            this.ProcessSessionRecorderResponse(srire);
         } else {
            Log_Error("Unknown desktop event type.");
         }
      } catch (Exception e) {
         Log_Error("Failed to process session event: " + Utils.printExceptionStack(e));
      }
   }

   /**
    * Once a jms request timeout, the desktop handler need to cancel this request from request queue.
    *
    * @param requestTask the request task that timeout
    */
   public void onRequestTaskTimeout(DesktopRequestTask requestTask) {
      Log_Debug(" The jms request " + requestTask.getRequestId() + " timeout");
      cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Request timeout");

      triggerProcessQueue();
   }

   /**
    * Cancel a jms request task from request queue, send error response to broker based on the request type.
    *
    * @param requestTask job the request to cancel
    * @param errorCode the error code to be send to broker
    * @param errorMessage the error message to be send to broker
    */
   public synchronized void cancelRequestTask(DesktopRequestTask requestTask,
         AgentResponseCodes.AgentErrorCode errorCode, final String errorMessage) {
      Log_Debug("Cancel request " + requestTask.getRequestId());

      if (!requestQueue.remove(requestTask)) {
         Log_Error("The request " + requestTask.getRequestId() + "doesn't in request queue.");
      }

      requestTask.stopTimer();

      BrokerAgentRequest jmsRequest = requestTask.getJmsRequest();
      if ((Object) jmsRequest instanceof StartSessionRequest) {
         StartSessionRequest ssr = (StartSessionRequest)(Object)jmsRequest;
         notifyAgent.notifyAgentErrorResponse(ssr.jmsMessageId, ssr.id, errorCode, errorMessage);

         // In INIT no desktop has been reported ready yet, so doLogoutDesktop takes its INIT
         // branch: it runs endDesktop and asks the daemon to destroy the desktop.
         if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
            //logout the desktop when handling start session fail in init status.
            doLogoutDesktop(0, false);
         }
      } else if (jmsRequest instanceof DisconnectSessionRequest) {
         DisconnectSessionRequest dsr = (DisconnectSessionRequest)jmsRequest;
         if (dsr.isMqttRequest) {
            notifyAgent.notifyMqttAgentDisconnectErrorResponse(dsr.id, dsr.dspecId, errorCode, errorMessage);
         } else {
            notifyAgent.notifyAgentErrorResponse(dsr.jmsMessageId, dsr.id, errorCode, errorMessage);
         }
      } else if ((Object) jmsRequest instanceof LogoutSessionRequest) {
         LogoutSessionRequest lsr = (LogoutSessionRequest)(Object)jmsRequest;

         if (isDesktopLocked()) {
            //the error message will be notify to user.
            notifyAgent.notifyAgentLockedErrorResponse(lsr.jmsMessageId, lsr.id, errorMessage);
         } else {
            notifyAgent.notifyAgentErrorResponse(lsr.jmsMessageId, lsr.id, errorCode, errorMessage);
         }
      } else if ((Object) jmsRequest instanceof KillSessionRequest) {
         KillSessionRequest ksr = (KillSessionRequest)(Object)jmsRequest;
         notifyAgent.notifyAgentErrorResponse(ksr.jmsMessageId, ksr.id, errorCode, errorMessage);
      } else if ((Object) jmsRequest instanceof MessageBoxRequest) {
         MessageBoxRequest mbr = (MessageBoxRequest)(Object)jmsRequest;
         notifyAgent.notifyAgentErrorResponse(mbr.jmsMessageId, mbr.id, errorCode, errorMessage);
      } else if ((Object) jmsRequest instanceof LookupAccountInfoResponse) {
         LookupAccountInfoResponse lur = (LookupAccountInfoResponse)(Object)jmsRequest;
         notifyAgent.notifyAgentErrorResponse(lur.jmsMessageId, lur.id, errorCode, errorMessage);
      } else if ((Object) jmsRequest instanceof LockAcknowledgeRequest) {
         Log_Trace("Skip to cancel LockAcknowledgeRequest");
      } else {
         Log_Error("Failed to cancel jms request, unsupported message type received:" + jmsRequest);
      }
   }

   /**
    * Once a jms request has been completed, remove it from request queue and notify message to broker.
    *
    * @param requestTask the request to complete
    */
   public synchronized void completeRequestTask(DesktopRequestTask requestTask) {
      Log_Debug("Complete request task " + requestTask.getRequestId());

      requestTask.stopTimer();
      DesktopRequestTask currentTask = requestQueue.peek();

      if (currentTask.getRequestId() == requestTask.getRequestId()) {
         requestQueue.poll();
      } else {
         Log_Error("Failed to complete desktop request task, current reuqest: " + currentTask.getRequestId()
                + " Expected request: " + requestTask.getRequestId());
      }

      //Don't send response for some request.
      if (!(requestTask instanceof LockAcknowledgeTask)
            && !(requestTask instanceof StoreSessionCertificateTask)) {
         // notifyAgentResponse receives this handler, so the listener can read the session, ports
         // and token from it when it builds the reply.
         notifyAgent.notifyAgentResponse(requestTask.getJmsRequest(), this);
      }
   }

   /**
    * Checks that a session exists, that the session id matches case-insensitively and, for
    * non-console sessions, that the user DN matches too. On any failure it cancels the task itself
    * and returns false, so callers only need to return. Once a session exists it pushes the
    * session's NDC context, which callers pop in their finally blocks.
    */
   protected boolean handleSessionChecks(DesktopRequestTask task, String sessionId, String userDn) throws Exception {
      if (session == null) {
         Log_Warn("Agent: " + config.getName() + " does not have session: " + sessionId);
         cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
               "Agent: " + config.getName() + " does not have session: " + sessionId);
         return false;

      } else {
         NDC.push(session.context);

         if (sessionId == null) {
            Log_Warn("sessionId missing from request");
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "sessionId missing from request");
            return false;
         }

         if (!sessionId.equalsIgnoreCase(session.getSessionID())) {
            Log_Warn("sessionId mismatch! request sessionId:" + sessionId +
                  " current session id:" + session.getSessionID());
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
                  "Agent: " + config.getName() + " does not have session: " + sessionId);
            return false;
         }

         // Console sessions are built from the local login with no broker request, so their user
         // DN is not compared with the request's.
         boolean isConsoleSession = session.getSessionProtocol().equalsIgnoreCase(Protocol.CONSOLE.toString());

         if (!isConsoleSession) {
            if (userDn == null) {
               Log_Warn("userDn missing from request");
               cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "userDn missing from request");
               return false;
            }
            if (!userDn.equalsIgnoreCase(session.getUserDN())) {
               Log_Warn("userDN mismatch! request userDN:" + userDn +
                     " current session userDN:" + session.getUserDN());
               cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
                     "Agent: " + config.getName() + " does not have session with user DN: " + userDn);
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Handles a start session request: creates a new session or a pending
    * reconnect session, then either sends the session info to the desktop
    * (desktop not ready yet) or asks the blast server to start the session.
    *
    * @param request StartSessionRequest
    */
   public void processStartSessionTask(StartSessionTask request) throws Exception {
      // A start request that arrives while a logout is in progress is refused with
      // LOGOFF_IN_PROGRESS and no further action.
      Log_Info("Process start session task");

      if(desktopStatus.get()==DesktopStatus.DESKTOP_UNLOGGING){
         Log_Warn("Cancel start session request, because desktop is logging out.");
         cancelRequestTask(request, AgentResponseCodes.AgentErrorCode.AGENT_ERR_LOGOFF_IN_PROGRESS,null);
         return;
      }

      StartSessionRequest ssr = (StartSessionRequest) (Object) request.getJmsRequest();
      request.startSessionBegin = System.currentTimeMillis();

      // Only logs the client info and policy maps. An exception here, for example from a missing
      // map, is logged and does not stop the request.
      try {
         Map<String, String> cliInfo = ssr.clientInfo;
         if (this.config.isHelpDeskEnabled()) {
            helpdeskHandler.setClientInfo(cliInfo);
         }

         StringBuffer sb = new StringBuffer();
         Iterator<Map.Entry<String, String>> itor = cliInfo.entrySet().iterator();
         while (itor.hasNext())
         {
            Map.Entry<String, String> entry = itor.next();
            String key = entry.getKey().toString();
            String value = (entry.getValue() == null) ? "null" : entry.getValue().toString();
            sb.append(key + ": " + value + "\n");
         }
         Log_Debug("Handle Start session Client info: \n" + sb);

         Map<String, String> poli = ssr.policies;
         sb = new StringBuffer();
         itor = poli.entrySet().iterator();
         while (itor.hasNext())
         {
            Map.Entry<String, String> entry = itor.next();
            String key = entry.getKey().toString();
            String value = (entry.getValue() == null) ? "null" : entry.getValue().toString();
            sb.append(key + ": " + value + "\n");
         }
         Log_Debug("Handle Start session Policy info: \n" + sb);
      } catch (Exception e) {
         Log_Error("Failed to print the login client info. " + e.getMessage());
      }

      // The previous desktop's policy file is cleaned first. The endpoint IP is read from
      // Broker_Remote_IP_Address when endpoint VPN is enabled and from IP_Address otherwise. If
      // policy initialisation or the config file write fails, the request is cancelled.
      if (this.config.getUEMEnable()) {
         this.cleanUEMConfig();

         String endpointIP = ssr.clientInfo.get(this.config.getEndpointVPNEnable() ?
            "Broker_Remote_IP_Address" : "IP_Address");
         Log_Debug("The endpoint IP is " + endpointIP);

         String clientLocation = ssr.clientInfo.get("Broker_GatewayLocation");
         Log_Debug("The client location is " + clientLocation);

         String clientPlatform = ssr.clientInfo.get("Type");
         Log_Debug("The client platform is " + clientPlatform);

         if (!this.config.initUEMPolicy(endpointIP, clientLocation, clientPlatform, desktopId) ||
            !createUEMConfig()) {
            Log_Error("Failed to initialize DEM policy.");

            cancelRequestTask(request, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, null);
            return;
         }
      }

      // The logging context combines the existing session's context with the request's, unless
      // they match ignoring case, in which case only one copy is pushed.
      try {
         if (session == null) {
            NDC.push(ssr.ndcContext);
         } else {
            if (session.context.equalsIgnoreCase(ssr.ndcContext)) {
               NDC.push(session.context);
            }else{
               NDC.push(session.context + " " + ssr.ndcContext);
            }

         }
         // The part after '@' is dropped; for example, "user@example" becomes "user". The full
         // name is still used in the log lines and in the reconnect comparison below.
         String ssrUserName = ssr.userName;
         // Remove any domain name attached to the username string
         int index = ssrUserName.indexOf("@");
         if (index != -1 ) {
            ssrUserName = ssrUserName.substring(0, index);
         }

         Log_Info("Start session for user: " + ssr.userName);

         if (this.config.isConsoleMode()) {
            this.runAutorandrScript(true);
         }

         if (collabHandler != null) {
            collabHandler.setAllowCollaboration(ssr.enableCollaboration);
         }

         request.scriptBegin = System.currentTimeMillis();
         // With no current session, a brand-new Session is built from the request. The broker
         // domain from clientInfo is used when present, and the agent's configured domain
         // otherwise.
         if (session == null) { /*new session*/
            Log_Info("Creating new session for user:" + ssr.userName);

            policies = ssr.policies;
            clientInfo = ssr.clientInfo;

            String brokerDomainName = ssr.clientInfo.get("Broker_DomainName");
            if(brokerDomainName == null || brokerDomainName.isEmpty()) {
               brokerDomainName = config.getDomain(); // Use the agent installed domain name, if Broker_DomainName is empty
            }

            session = new Session(ssr.ndcContext, ssr.userDn, ssrUserName, ssr.userPassword, ssr.smartCardPin,
                  ssr.smartCardReader, brokerDomainName, ssr.connectionId, ssr.locationId,
                  config.getServerDn(), config.getProtocol(), ssr.sessionType, config.getProtocolPort(), ssr.brokeringEndpointId,
                  ssr.securityGatewayId, null, ssr.applicationId, ssr.applicationExecutable, ssr.applicationArguments, ssr.hostPodId, ssr.isPreLaunch);
            session.setSessionTtl(ssr.sessionTtl);
            session.setClientInfo(clientInfo.get("LoggedOn_Username"), clientInfo.get("IP_Address"), clientInfo.get("Client_Version"));

            session.setCertData(ssr.getCertSsoData());

            if (this.config.isConsoleMode()) {
               String userSid = UserSidUtils.getInstance().getSidByUserDn(ssr.userDn);
               UserSidUtils.getInstance().addUserEntry(userSid, ssrUserName, brokerDomainName);
            }
         } else if ((ssrUserName.equalsIgnoreCase(session.getLoggedinAsUser()) ||
               ssr.userName.equalsIgnoreCase(session.getLoggedinAsUser())) &&
               ssr.sessionType == session.getSessionType() ){ /* same user and session type */
            // A reconnect is accepted only for the same logged-in user, matched with or without
            // the domain suffix, and the same session type. Any other user is rejected with
            // MAXSESSIONS.
            policies = ssr.policies;
            clientInfo = ssr.clientInfo;
            String brokerDomainName = ssr.clientInfo.get("Broker_DomainName");
            if(brokerDomainName == null || brokerDomainName.isEmpty()) {
               brokerDomainName = config.getDomain(); // Use the agent installed domain name, if Broker_DomainName is empty
            }

            // While the current session is still ConnectPending, no pending reconnect session is
            // made; the existing session just takes the new credentials and TTL below.
            if(session.getState().equalsIgnoreCase("ConnectPending")){
               Log_Info("Session is already pending for user: " + ssr.userName + ", marking as superseded.");
            }else{
               // The reconnect session keeps the current session's user name, domain, logged-in
               // identity and empty flag, and records the current session's GUID as the previous
               // one. processSessionConnectedEvent swaps it in as the current session when the
               // client connects.
               pendingReconnectSession = new Session(ssr.ndcContext, ssr.userDn, session.getUsername(), ssr.userPassword,  ssr.smartCardPin,  ssr.smartCardReader, session.getDomainName(), ssr.connectionId, ssr.locationId,
                     config.getServerDn(), config.getProtocol(), ssr.sessionType, config.getProtocolPort(), ssr.brokeringEndpointId, ssr.securityGatewayId, null,
                     ssr.applicationId, ssr.applicationExecutable, ssr.applicationArguments, ssr.hostPodId, ssr.isPreLaunch);
               pendingReconnectSession.setCertData(ssr.getCertSsoData());
               pendingReconnectSession.setLoggedinAsUser(session.getLoggedinAsUser());
               pendingReconnectSession.setLoggedinAsDomain(session.getLoggedinAsDomain());
               pendingReconnectSession.setStatePending();
               pendingReconnectSession.setPreviousGuid(session.getGuid());
               pendingReconnectSession.setStateEmpty(session.isSessionEmpty());
               pendingReconnectSession.setSessionTtl(ssr.sessionTtl);
               pendingReconnectSession.setClientInfo(clientInfo.get("LoggedOn_Username"), clientInfo.get("IP_Address"), clientInfo.get("Client_Version"));

               Log_Info("User:" + ssr.userName + " is pending re-connect for session: " + session.getSessionID());
            }

            // The current session takes the new TTL, password, PIN and certificate data whether or
            // not a reconnect session was made. The pending and logoff timers are stopped so a
            // reconnect attempt is not cut short.
            session.setSessionTtl(ssr.sessionTtl);
            session.password = ssr.userPassword;
            session.smartCardPIN = ssr.smartCardPin;
            session.setCertData(ssr.getCertSsoData());

            stopPendingSessionTimer();
            stopLogoffSessionTimer();
         } else {
            Log_Warn("Cannot create additional sessions, already have a session for: " + ssr.userName);
            cancelRequestTask(request, AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAXSESSIONS, null);
            return;
         }
         Log_Info("Session for user: " + ssr.userName + ", have SSO cred: " + (SsoHandler.getSsoAuthType(session)
               != SsoHandler.SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT));

         // The session is now a brokered one, so the console-desktop flag is cleared before the
         // desktop's status decides what happens next.
         isConsoleDesktop = false;

         //If there is still a primary blast connection, stop its out proc features here.
         if (isClientConnected()) {
            stopOutProcFeatures(primaryBlastConnectionId);
         }

         request.scriptEnd = System.currentTimeMillis();

         // Only a positive external port replaces the stored one. It is later passed to the blast
         // worker as -e.
         if(ssr.externalPort > 0) {
            log.debug("Blast external port is " + ssr.externalPort);
            blastExternalPort = ssr.externalPort;
         }

         // A fresh token is made for every accepted start request. It is sent with the start
         // session IPC request, either here or later in processDesktopReadyEvent.
         blastProtocolVAuthToken = Utils.generateRandomString(BLAST_VAUTH_TOKEN_LENGTH);

         // While the desktop is still INIT, only the session info goes to SsoHandler; the blast
         // worker is started once DesktopReady arrives. Desktop configuration is requested for
         // application sessions, or when an SSO desktop type is configured.
         if (this.desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
            boolean needConfigureDesktop = false;
            if (this.session.isAppSession()) {
               needConfigureDesktop = true;
            } else {
               if (StringUtils.isNotEmpty(this.config.getSsoDesktopType())) {
                  needConfigureDesktop = true;
               }
            }

            Map<String, String> params = new HashMap<String, String>();
            String clientDpi = this.clientInfo.get("Displays.SystemDpi");
            if (!StringUtils.isEmpty(clientDpi)) {
               params.put("clientdpi", clientDpi);
               params.put("dpisync", String.valueOf(this.config.isDpiSyncEnable()));
            }

            SsoHandler.GetInstance().sendSessionInfoNotify(desktopId, session, this, needConfigureDesktop, params);

         } else if (desktopStatus.get() != DesktopStatus.DESKTOP_END) {
            // For a desktop that is READY or LOGGED, the DPI and watermark files are refreshed and
            // the blast worker is started now. In END nothing is sent, so the request stays
            // pending until it is cancelled.
            this.updateDpiSyncInfoToFile();
            this.updateWatermarkInfoToFile();

            if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
               RdeServerIPCHandler.notifyRdeServerDpiSync(desktopId);
               RdeServerIPCHandler.notifyRdeServerWatermarkDataReady(desktopId);
            }

            request.protocolBegin = System.currentTimeMillis();
            String workerPath = config.getScriptStartBlastWorker();
            String displayToplogy = this.clientInfo == null ? null :
                  this.clientInfo.get("Displays.Topology");
            BlastIPCHandler.sendStartSessionRequest(request.getRequestId(), desktopId,
                  blastProtocolVAuthToken, workerPath, displayToplogy, generateBlastWorkerParameters());
         }
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   /**
    * The request is completed when CollabHandler reports success. It is cancelled with a failure
    * when collaboration is absent or the shadow session does not start.
    */
   public void processStartShadowSessionTask(StartShadowSessionTask task) throws Exception {
      boolean result = false;
      if (this.collabHandler != null) {
         result = this.collabHandler.startShadowSession(task.getRequest(), task.getRequestId());
      } else {
         Log_Error("Collaboration doesn't exist.");
      }

      if (result) {
         this.completeRequestTask(task);
      } else {
         this.cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, null);
      }
   }

   /**
    * A start-process request turns a pre-launched session into a normal one, which stops the
    * pre-launch disconnect timer. The application is started on the current primary connection.
    */
   public void processStartProcessTask(StartProcessTask task) throws Exception {
      StartProcessRequest spr = (StartProcessRequest) (Object) task.getJmsRequest();
      Log_Info("Process start process task");

      // session is used without a null check here.
      if (session.isPreLaunchSession()) {
         session.setPreLaunchSession(false);
         stopPreLaunchSessionTimer();
      }

      launchApplication(spr.appId, spr.appExecutable, spr.appArguments, primaryBlastConnectionId);

      completeRequestTask(task);
   }

   /**
    * When a client is connected, a terminate request goes to the blast server and the task stays
    * pending; postPrimarySessionDisconnected completes it when the disconnect is seen. With no
    * client the task is completed at once, unless a lock is in progress, in which case the
    * deferred post-disconnect step completes it.
    */
   public void processDisconnectSessionTask(DisconnectSessionTask task) throws Exception {
      DisconnectSessionRequest dsr = (DisconnectSessionRequest) task.getJmsRequest();
      Log_Info("Process disconnect session task");

      try {
         if (!handleSessionChecks(task, dsr.sessionId, dsr.userDn)) {
            return;
         }

         Log_Info("Disconnect session for user: " + session.userName +
               " sessionId: " + session.getSessionID() + " disconnect reason: " + dsr.disconnectReason);

         if (isClientConnected()) {
            BlastIPCHandler.sendTerminatetSessionRequest(task.getRequestId(), desktopId, primaryBlastConnectionId, task.getCloseReason());
         } else {
            if (screenLockStatus.get() != ScreenLockStatus.SCREEN_LOCKING) {
               Log_Info("The session " + dsr.sessionId + " already disconnected");
               completeRequestTask(task);
            }
         }
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   public void processLogoutSessionTask(LogoutSessionTask task) throws Exception {
      Log_Info("Process logout session task");

      try {
         LogoutSessionRequest lsr = (LogoutSessionRequest) (Object) task.getJmsRequest();
         if (!handleSessionChecks(task, lsr.sessionId, lsr.userDn)) {
            return;
         }

         // A locked desktop is not logged off. The cancellation goes through
         // notifyAgentLockedErrorResponse, so the user sees the unlock hint.
         if (isDesktopLocked()) {
            Log_Info("Agent: " + config.getName() + " cannot be logged off because it is locked: " +  lsr.sessionId);
            cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
               "The remote session cannot be logged off because it is locked. Please unlock the remote session and try again.");
            return;
         }

         if (this.session.getState().equalsIgnoreCase("Disconnected") && pendingReconnectSession != null
               && pendingReconnectSession.getState().equalsIgnoreCase("ConnectPending")) {
            killPendingSession();
         }

         Log_Info("Logout session for user: " + session.userName +
               " session: " + session.getSessionInfo());

         // The task is completed before the logout starts. The broker is answered first, and
         // endDesktop later finds no LogoutSessionTask at the head to complete.
         completeRequestTask(task);
         doLogoutDesktop(task.getRequestId(), false);
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   /**
    * Follows the same path as logout, but without the locked-desktop refusal.
    */
   public void processKillSessionTask(KillSessionTask task) throws Exception {
      Log_Info("Process kill session task");

      try {
         KillSessionRequest ksr = (KillSessionRequest) (Object) task.getJmsRequest();
         if (!handleSessionChecks(task, ksr.sessionId, ksr.userDn)) {
            return;
         }

         if (this.session.getState().equalsIgnoreCase("Disconnected") && pendingReconnectSession != null
               && pendingReconnectSession.getState().equalsIgnoreCase("ConnectPending")) {
            killPendingSession();
         }

         Log_Info("Kill session for user: " + session.userName +
                  " session: " + session.getSessionInfo());

         completeRequestTask(task);
         doLogoutDesktop(task.getRequestId(), false);

      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   public void processDisableAgentTask(DisableAgentTask task) throws Exception {
      Log_Info("Process disable agent task");
      DisableRequest dr = (DisableRequest) (Object) task.getJmsRequest();

      // Only the text "true", in any case, marks the agent disabled and logs off. That task stays
      // at the head until endDesktop completes it; otherwise it is completed here.
      if (dr.reset.equalsIgnoreCase("true")) {
         Log_Info("Logout to handle the disable request with reset true");
         sessionDisabled.set(true);

         doLogoutDesktop(task.getRequestId(), false);
      } else {
         completeRequestTask(task);
      }
   }

   /**
    * Shows the broker's message through the desktop controller. The icon name is lower-cased into
    * a "--" option, and the text and a fixed title are added.
    */
   public void processMessageBoxTask(MessageBoxTask task) throws Exception {
      MessageBoxRequest mbr = (MessageBoxRequest) (Object) task.getJmsRequest();

      Log_Info("Received Message Box Request:" + mbr);
      List<String> params = new ArrayList<>();
      params.add("--" + mbr.icon.toLowerCase());
      params.add("--text=" + mbr.text);
      params.add("--title=VMware Horizon View Administrator");
      DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, "DisplayMessage", "/usr/bin/zenity", params);

      completeRequestTask(task);
   }

   /**
    * Only an acknowledgement whose lock id matches the running timer's stops the resend timer;
    * other ids leave it running. The task is always completed, and lock acknowledgements get no
    * broker response.
    */
   public synchronized void processLockAcknowledgeTask(LockAcknowledgeTask task) throws Exception {
      LockAcknowledgeRequest lar = (LockAcknowledgeRequest)(Object)task.getJmsRequest();
      Log_Info("Receive lock ack with id: " + lar.lockId);
      if (lockAcknowledgeTimer != null) {
         String currentLockId = lockAcknowledgeTimer.getLockId();
         if (currentLockId.equals(lar.lockId)) {
            stopLockAckTimer();
         } else {
            Log_Info("Ack lock id is not same as current lock id: "+ currentLockId + ", continue to wait the lock ack");
         }
      }
      completeRequestTask(task);
   }

   /**
    * The lookup result is passed on to collaboration when that exists. The task is completed
    * either way.
    */
   public void processLookupAccountResponseTask(LookupAccountResponseTask task) throws Exception {

      if (this.collabHandler != null) {
         this.collabHandler.handleLookupAccountResponse(task.getMessage());
      } else {
         Log_Error("Collaboration doesn't exist.");
      }

      this.completeRequestTask(task);
   }

   /**
    * Ends the pre-launch state and its timer. Without a session, the request fails.
    */
   public void processConfigureSessionTask(ConfigureSessionTask task) throws Exception {
      ConfigureSessionRequest csr = (ConfigureSessionRequest)task.getJmsRequest();
      Log_Info("Process configure session task, preLaunch: " + csr.preLaunch);

      if (session != null) {
         session.setPreLaunchSession(false);
         stopPreLaunchSessionTimer();
         completeRequestTask(task);
      } else {
         cancelRequestTask(task, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE,
               "No session found, failed to handle ConfigureSession request");
      }
   }

   public void processStoreSessionCertificateTask(StoreSessionCertificateTask task) {
      StoreSessionCertificateRequest scr = (StoreSessionCertificateRequest)(Object)task.getJmsRequest();
      Log_Info("Process store session certificate task, cert uuid: " + scr.cssoId);

      // Certificate data matters only while a client is connected, SSO is usable and the session
      // uses certificate logon. A logged-in desktop starts the asynchronous unlock; a READY
      // desktop resends the SSO session info. The task is completed in every case.
      if (isClientConnected() && isSsoAvailable()) {
         SsoHandler ssoHandler = SsoHandler.GetInstance();
         SsoHandler.SSOAuthType authType = SsoHandler.getSsoAuthType(session);
         if (authType != SsoHandler.SSOAuthType.SSO_AUTH_TYPE_CERTLOGON) {
            completeRequestTask(task);
            return;
         }

         if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            if (screenLockStatus.get() != ScreenLockStatus.SCREEN_UNLOCKED) {
               Log_Debug("Unlocking desktop screen...");
               startAsyncUnlockThread();
            }
         } else if (desktopStatus.get() == DesktopStatus.DESKTOP_READY) {
            try {
               ssoHandler.sendSessionInfoNotify(desktopId, session, this, false, null);
            } catch (Exception e) {
               Log_Error("Failed to send true SSO info." + e.getMessage());
            }
         }
      }

      this.completeRequestTask(task);
   }

   /**
    * Only failed responses do anything. The head request is cancelled with PROTOCOL_FAILURE when
    * the response id matches it.
    */
   protected void processBlastResponseEvent(BlastIPCResponseEvent event) {
      Log_Debug("Process blast response event");

      DesktopRequestTask requestTask = requestQueue.peek();
      if (!event.getResult()) {
         Log_Error("BlastServer failed to handle ipc request, request name: " + event.getName() + ", error reason: " + event.getReason());
         if (requestTask != null && event.getResponseId() == requestTask.getRequestId()) {
            cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_PROTOCOL_FAILURE, null);
         }
         return;
      }
   }

   /*
    * On receiving session ready event, start pending session timer and send
    * start session response.
    */
   protected void processSessionReadyEvent(BlastIPCEvent event) {
      // The ports are recorded even when no start request is waiting at the head.
      Log_Info("Session is ready now");
      this.tcpPort = event.getTcpPort();
      this.udpPort = event.getUdpPort();

      DesktopRequestTask requestTask  = null;
      requestTask = requestQueue.peek();
      // Only a StartSessionTask at the head is answered. The pending-session timer then gives the
      // client a limited time to connect.
      if (requestTask instanceof StartSessionTask) {
         StartSessionTask sst = (StartSessionTask)requestTask;
         sst.protocolEnd = System.currentTimeMillis();
         startPendingSessionTimer();
         // For a first login (READY), builds the timing tree: a root starting at request arrival,
         // an agentPrepare branch with userScript and protocolStartup children, and an open
         // clientConnectWait branch. processSessionConnectedEvent closes clientConnectWait.
         if (this.config.isHelpDeskEnabled() && this.desktopStatus.get() == DesktopStatus.DESKTOP_READY) {
            timingRoot.clear();
            TimingProfiler.setStartTime(timingRoot, sst.startSessionBegin);

            PropertyBag timingPrepare = TimingProfiler.getBreakdown(timingRoot, "agentPrepare");
            TimingProfiler.setStartTime(timingPrepare, sst.startSessionBegin);
            TimingProfiler.setEndTime(timingPrepare);

            PropertyBag timingScript = TimingProfiler.getBreakdown(timingPrepare, "userScript");
            TimingProfiler.setStartTime(timingScript, sst.scriptBegin);
            TimingProfiler.setEndTime(timingScript, sst.scriptEnd);

            PropertyBag timingProtocol = TimingProfiler.getBreakdown(timingPrepare, "protocolStartup");
            TimingProfiler.setStartTime(timingProtocol, sst.protocolBegin);
            TimingProfiler.setEndTime(timingProtocol, sst.protocolEnd);

            PropertyBag timingConnectWait = TimingProfiler.getBreakdown(timingRoot, "clientConnectWait");
            TimingProfiler.setStartTime(timingConnectWait);
         }
         // Completing the request sends the broker the start response, which carries the token and
         // ports read from this handler, before the SESSION_PENDING event.
         completeRequestTask(sst);

         notifyAgent.notifySessionEvent(SessionEventType.SESSION_PENDING, this);
      }
   }

   /**
    * Answers the recorder's prepare request with the token and port of the recording worker.
    */
   protected void processRecordingSessionReadyEvent(final BlastIPCEvent event) {
      Log_Info("Recording session is ready now.");

      SessionRecorderIPCHandler.sendPrepareSessionRecordingResponse(0, desktopId,
            event.getVauth(), event.getTcpPort());
   }

   protected void processSessionConnectedEvent(BlastIPCEvent event) {
      // Computed before primaryBlastConnectionId is set below. Otherwise every connection would
      // look like a reconnection.
      boolean isFreshConnection = !isClientConnected();

      Log_Info("Blast worker with connectionId " + event.getConnectionId() + ", vauth "
            + Redact.renderID(event.getVauth()) + " connected, is " + sessionTypeToString(event.getConnectionType()) + " session");

      // The session recorder is told about primary and recording connections, but not about
      // collaboration connections.
      if (shouldNotifySessionRecorder(event.getConnectionType())) {
         long notifyId = 0;
         String sessionInfo = generateSessionInfo();

         SessionRecorderIPCHandler.sendSessionCreatedNotify(notifyId, desktopId, event.getConnectionId(), event.getVauth(),
                                           sessionInfo, String.valueOf(event.getConnectionType()));
      }

      // Only the primary connection drives the session state. Collaboration connections go to
      // CollabHandler, and recording connections are ignored.
      if (!isPrimarySession(event.getConnectionType())) {
         if (isCollaborationSession(event.getConnectionType())) {
            collabHandler.shadowSessionConnected(event.getConnectionId(), event.getVauth());
         } else if (isRecordingSession(event.getConnectionType()) ) {
            //ignore
         } else {
            Log_Warn("Unexpected blast connected event, connectionId: " + event.getConnectionId());
         }

         return;
      }

      //Generate a file store the user's client info
      createEnvironmentFile();

      // A connecting client ends both the wait-for-connect timer and any logoff countdown.
      stopPendingSessionTimer();

      stopLogoffSessionTimer();

      // A pending reconnect becomes the current session, keeping the start and first-connect times
      // of the session it replaces. On a first connection, the first-connect time is set in epoch
      // seconds instead.
      if (pendingReconnectSession != null) {
         pendingReconnectSession.setStartTime(session.getStartTime());
         pendingReconnectSession.setFirstConnectTime(session.getFirstConnectTime());
         session = pendingReconnectSession;
         pendingReconnectSession = null;

         if (this.config.isHelpDeskEnabled()) {
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_LOGON_TIMING_PROFILER, this);
         }
      } else {
         // A valid connection to blast server,
         // set the first connect time.
         session.setFirstConnectTime(System.currentTimeMillis() / 1000);

         if (this.config.isHelpDeskEnabled()) {
            PropertyBag timingConnectWait = TimingProfiler.getBreakdown(timingRoot, "clientConnectWait");
            TimingProfiler.setEndTime(timingConnectWait);

            PropertyBag timingLogon =  TimingProfiler.getBreakdown(timingRoot, "clientLogon");
            TimingProfiler.setStartTime(timingLogon);
         }
      }
      // The TTL timer restarts on each primary connection. A TTL of 0 or less means no limit.
      stopActiveSessionTimer();
      long ttl = session.getSessionTtl();
      if (ttl > 0) {
         startActiveSessionTimer(ttl);
      }

      // Set before the helper processes are started, so isClientConnected is true for them.
      primaryBlastConnectionId = event.getConnectionId();

      Log_Debug("About to call PostConnection.sh: isFreshConnect(" +
            isFreshConnection + "), status(" + desktopStatus.get() +
            "), xdmcp(" + isXdmcp + ").");

      /*
       * Ask the post connection script to refresh on a fresh XDMCP
       * connection while the user is not logged in yet.
       */
      boolean needRefresh = isFreshConnection &&
            desktopStatus.get() == DesktopStatus.DESKTOP_READY &&
            isXdmcp;

      runPostBlastConnectionScript(event.getConnectionId(), needRefresh);

      /*
       * In console mode the script has to blank the monitor; disconnect
       * the session if it fails.
       */
      if (this.config.isConsoleMode() && !runConsoleModeScript(true)) {
         Log_Error("Console mode script failed to blank the monitor, so disconnect the session.");
         doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_REJECTED);
         return;
      }

      // Starts the per-connection helpers. The CDR, CollabUI and print helpers start only if the
      // user is already logged in; otherwise processDesktopLoggedEvent starts them later.
      startOutProcFeatures(event.getConnectionId());

      if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
         session.setStateConnected();
         notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);
      }

      //Handle a remote application session
      if (session.isAppSession() && config.supportRemoteApp()) {
         // For an application session, the pre-launch timeout from the config is in minutes and
         // becomes seconds here; for example, 5 gives 300 seconds. The application is launched at
         // once only if the user is logged in and the session is not pre-launched.
         stopEmptySessionTimer();
         stopPreLaunchSessionTimer();

         if(session.isPreLaunchSession() && config.getPreLaunchSessionTimeout() != 0) {
            startPreLaunchSessionTimer(config.getPreLaunchSessionTimeout() * 60);
         }

         if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            if(!session.isPreLaunchSession()) {
               launchApplication(session.applicationId, session.applicationExecutable, session.applicationArguments, primaryBlastConnectionId);
            }

            controlExtension(session.isAppSession(), primaryBlastConnectionId);
         }
      }

      // SSO on connect: a logged-in desktop that is not unlocked is unlocked asynchronously, while
      // a desktop not yet logged in gets the credentials sent for login.
      if (this.isSsoAvailable()) {
         SsoHandler ssoHandler = SsoHandler.GetInstance();
         SsoHandler.SSOAuthType authType = SsoHandler.getSsoAuthType(session);
         if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            if (screenLockStatus.get() != ScreenLockStatus.SCREEN_UNLOCKED) {
               Log_Debug("Unlocking desktop screen...");
               startAsyncUnlockThread();
            }
         } else  if (authType != SsoHandler.SSOAuthType.SSO_AUTH_TYPE_UNSUPPORT) {
            try {
               ssoHandler.sendSessionInfoNotify(desktopId, session, this, false, null);
            } catch (Exception e) {
               Log_Error("Failed to send true SSO info." + e.getMessage());
            }
         }
      }
   }

   /**
    * Builds the session description sent to the recorder. Selected clientInfo keys are copied with
    * the prefix "ViewClient_", and the "Displays." and "Keyboard." prefixes are dropped; for
    * example, "Keyboard.Layout" becomes "ViewClient_Layout". org.json's put with a null value
    * removes the key, so missing client keys are left out.
    */
   private String generateSessionInfo()
   {
      JSONObject sessionInfo = new JSONObject();
      if (clientInfo != null) {
         final List<String> infoFilter1 = Arrays.asList("Broker_DNS_Name", "Broker_DomainName", "Broker_Farm_ID", "Broker_GatewayHost", "Broker_GatewayLocation",
               "Broker_GatewayType", "Broker_Gateway_IP_Address", "Broker_Remote_IP_Address", "Broker_Tunneled",
               "Broker_URL", "Broker_UserName", "Client_ID", "Client_Version", "Device_UUID", "IP_Address",
               "Language", "Launch_ID", "Launch_SessionType", "LoggedOn_Domainname", "LoggedOn_Username", "MAC_Address", "Machine_Domain",
               "Machine_FQDN", "Machine_Name", "TZID", "Type", "Windows_Timezone");

         for (String item : infoFilter1) {
            sessionInfo.put("ViewClient_" + item, clientInfo.get(item));
         }

         final List<String> infoFilter2 = Arrays.asList("Displays.Number", "Displays.SystemDpi", "Displays.Topology", "Displays.TopologyV2");

         for (String item : infoFilter2) {
            sessionInfo.put("ViewClient_" + item.replace("Displays.", ""), clientInfo.get(item));
         }

         final List<String> infoFilter3 = Arrays.asList("Keyboard.KeyDelayToRepeat", "Keyboard.KeyRepeatRate", "Keyboard.Language",
               "Keyboard.Layout", "Keyboard.NumFuncKeys",
               "Keyboard.NumIndicators", "Keyboard.NumKeys",
               "Keyboard.ScanCodeMode", "Keyboard.SubType", "Keyboard.Type");

         for (String item : infoFilter3) {
            sessionInfo.put("ViewClient_" + item.replace("Keyboard.", ""), clientInfo.get(item));
         }

         sessionInfo.put("ViewClient_Mouse_NumButtons", clientInfo.get("Mouse.NumButtons"));

         sessionInfo.put("ViewClient_Protocol", "BLAST");
      }

      // Reads the current session, so session must be non-null when this is called.
      sessionInfo.put(PRIMARY_SESSION_START_TIME, String.valueOf(session.getConnectTime()));
      sessionInfo.put(PRIMARY_SESSION_END_TIME, String.valueOf(session.getDisconnectTime()));

      return sessionInfo.toString();
   }

   protected void processRecordingSessionInitialize(SessionRecorderIPCEvent ev) {
      Log_Info("processRecordingSessionInitialize");
   }

   /**
    * Refuses with error code 1 while no user is logged in, because the message box needs a user
    * desktop to show on.
    */
   protected void processRecordingMessageBox(SessionRecorderIPCRequestEvent ev) {
      Log_Info("processRecordingMessageBox");

      if (desktopStatus.get() != DesktopStatus.DESKTOP_LOGGED) {
         SessionRecorderIPCHandler.sendErrorResponse(0, "SessionRecorderMessageBox", 1);
         return;
      }

      List<String> params = new ArrayList<>();
      params.add("--" + ev.getMessageBoxIcon().toLowerCase());
      params.add("--text=" + ev.getMessageBoxText());
      params.add("--title=VMware Horizon View Administrator");

      DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, "DisplayMessage", "/usr/bin/zenity", params);

      SessionRecorderIPCHandler.sendSessionRecorderMessageBoxResponse(0, desktopId);
   }

   /**
    * Starts a separate recording worker with a fresh token. The recorder gets its answer from
    * processRecordingSessionReadyEvent once the worker is ready.
    */
   protected void processPrepareSessionRecordingSession(SessionRecorderIPCRequestEvent ev) {
      Log_Info("processPrepareSessionRecordingSession");

      sessionRecordingVAuthToken = Utils.generateRandomString(BLAST_VAUTH_TOKEN_LENGTH);
      BlastIPCHandler.sendStartRecorderSessionRequest(0, desktopId, sessionRecordingVAuthToken,
                                                      null, null);
   }

   /**
    * Reports the recording token with connection type "2", the value of BLAST_SESSION_RECORDING.
    */
   protected void processGetRecordingSessionInfo(SessionRecorderIPCRequestEvent ev) {
      Log_Info("processGetRecordingSessionInfo");

      String sessionInfo = generateSessionInfo();
      SessionRecorderIPCHandler.sendGetSessionInfoResponse(0, desktopId, sessionRecordingVAuthToken,
                                                      "2", sessionInfo);
   }

   /**
    * Revokes the token named by the recorder, for the desktop id that the event carries.
    */
   protected void processTerminateRecordingSession(SessionRecorderIPCRequestEvent ev) {
      Log_Info("processTerminateRecordingSession");

      BlastIPCHandler.sendRevokeVAuthRequest(0, ev.getDesktopId(), ev.getVauth());
   }

   protected void ProcessSessionRecorderResponse(SessionRecorderIPCResponseEvent ev) {
      Log_Info("ProcessSessionRecorderResponse");
   }

   /**
    * Finishes a primary disconnect once no client is connected: stops the lock and TTL timers,
    * reports SESSION_DISCONNECTED and completes a DisconnectSessionTask at the head. It then
    * applies the disconnect timeout: -1 logs off at once, except a taken-over session gets the
    * grace timer; a positive value starts a logoff timer of that many minutes; 0 keeps the
    * session.
    */
   private void postPrimarySessionDisconnected() {
      if (!isClientConnected()) {

         stopLockDesktopTimer();
         stopActiveSessionTimer();

         if (this.config.isConsoleMode()){
            runConsoleModeScript(false);
         }

         notifyAgent.notifySessionEvent(SessionEventType.SESSION_DISCONNECTED, this);

         // The broker's disconnect request finishes here rather than when it was sent, because
         // only now is the connection really gone.
         DisconnectSessionTask dst = null;
         DesktopRequestTask requestTask = requestQueue.peek();
         if (requestTask instanceof DisconnectSessionTask) {
            dst = (DisconnectSessionTask)requestTask;
            completeRequestTask(requestTask);
            if (this.config.isHelpDeskEnabled()) {
               helpdeskHandler.setClientInfo(null);
            }
         }

         if (config.getDisconnectTimeout() != null) {
            int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
            Log_Info("Disconnect time out in the config file: " + config.getDisconnectTimeout());
            if (disconnectTimeout == -1) {
               // log off immediately
               if ((dst != null) &&
                     (dst.getCloseReason() == BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_RECONNECT)) {
                  Log_Info("Don't log off in stolen session scenario.");
                  startLogoffSessionTimer(DISCONNECT_GRACE_MINS);
               } else {
                  Log_Debug("Log off immediately as broker setting.");
                  doLogoutDesktop(0, false);
               }
            } else if (disconnectTimeout > 0) {
               Log_Info("Log off agent while user logged in.");
               startLogoffSessionTimer(disconnectTimeout);
            } else if (disconnectTimeout == 0){
               Log_Debug("Do not log off after disconnect as broker setting.");
            }
         }
      }
   }

   private void primarySessionDisconnected() {
      if (!isClientConnected()) {
         Log_Debug("The primary connection already disconneted");
         return;
      }

      // Mark the primary connection as disconnected
      long connectionId = this.primaryBlastConnectionId;
      // Cleared first so that the steps below, and postPrimarySessionDisconnected, see no
      // connected client.
      this.primaryBlastConnectionId = -1;

      deleteEnvironmentFile();
      stopOutProcFeatures(connectionId);

      // A logged-in desktop is locked. A READY desktop restarts the wait for a client and reports
      // nothing. A desktop being logged off finishes the logout that was waiting for the client to
      // go.
      if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
         lockScreen(true);
      } else if(desktopStatus.get() == DesktopStatus.DESKTOP_READY){
         startPendingSessionTimer();
         Log_Info("Skip sending disconnect message as the user is not logged in.");
         if (this.config.isConsoleMode()){
            runConsoleModeScript(false);
         }
         return;
      } else if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING) {
         Log_Debug("Do logout desktop after blast session disconnected");
         BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
         DesktopControllerIPCHandler.sendLogoutRequest(desktopId);
         return;
      }

      // An empty application session is handled at once, and a pre-launched one becomes an
      // ordinary one, since it is no longer connected.
      if (session != null) {
         session.setStateDisconnected();
         if (session.isAppSession() && config.supportRemoteApp()) {
            stopEmptySessionTimer();
            stopPreLaunchSessionTimer();

            if (session.isPreLaunchSession()) {
               session.setPreLaunchSession(false);
            }

            if (session.isSessionEmpty()) {
               handleEmptySession(true);
            }
         }
      } else {
         Log_Error("Blast Server disconnected when no session exists on agent");
      }

      // While a lock is in progress, the post-disconnect step is deferred to the LockedScreen
      // event, or to the lock timeout if that event does not come.
      if (screenLockStatus.get() != ScreenLockStatus.SCREEN_LOCKING) {
         postPrimarySessionDisconnected();
      }
   }

   protected void processSessionDisconnectedEvent(BlastIPCEvent event) {
      Log_Info("Blast worker with connectionId " + event.getConnectionId() + ", vauth "
            + Redact.renderID(event.getVauth()) + " disconnected, is " + sessionTypeToString(event.getConnectionType()) + " session");

      // Only the connection id stored as primary counts as the primary disconnect. A stale primary
      // id from an older connection is logged and skipped.
      if (primaryBlastConnectionId == event.getConnectionId()) {
         if (collabHandler != null) {
            collabHandler.endCollaboration();

            // Only when the GCOV_PREFIX environment variable is set is the collaboration IPC
            // connection closed here as well.
            if (System.getenv("GCOV_PREFIX") != null) {
               IpcConnectionMgr ipcConnectionMgr = IpcConnectionMgr.getInstance();
               ipcConnectionMgr.closeConnection("SessionCollaboration", desktopId);
            }
         }

         primarySessionDisconnected();

         if (this.config.isConsoleMode()) {
            runAutorandrScript(false);
         }
      } else if (isCollaborationSession(event.getConnectionType())) {
         collabHandler.shadowSessionDisconnected(event.getConnectionId(), event.getVauth());
      } else if (isRecordingSession(event.getConnectionType())) {
         //ignore
      } else {
         Log_Debug("Expected primary connectionId is " + primaryBlastConnectionId + ", but current disconnected connectionId is " + event.getConnectionId() + ", skip it");
      }

      // Mirrors the created notification sent on connect: primary and recording connections are
      // reported to the recorder as deleted.
      if (isPrimarySession(event.getConnectionType()) || isRecordingSession(event.getConnectionType())) {
         long notifyId = 0;
         String sessionInfo = generateSessionInfo();

         SessionRecorderIPCHandler.sendSessionDeletedNotify(notifyId, desktopId, event.getConnectionId(), event.getVauth(),
                                           sessionInfo, String.valueOf(event.getConnectionType()));
      }
   }

   protected void processSessionDestroyedEvent(final BlastIPCEvent event) {
      Log_Info("The blast worker has been destroyed.");
      // When a worker is destroyed: nothing happens during logout or after the end; a pending
      // reconnect is dropped and the disconnect timeout is applied; a session that never connected
      // logs the desktop off; otherwise it is treated as a primary disconnect.
      if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING ||
            desktopStatus.get() == DesktopStatus.DESKTOP_END) {

         // Nothing to do while the desktop is logging out or has ended.
      }
      //Closing the pending session
      else if (this.pendingReconnectSession != null) {
         stopPendingSessionTimer();
         stopLogoffSessionTimer();

         Log_Info("Pending session failed for user: " + pendingReconnectSession.getUsername() +
               " sessionId: " + pendingReconnectSession.getSessionID() + " on: " + config.getName());
         if (config.getDisconnectTimeout() != null) {
            int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
            int customerConfiguredPendingTimeout = config.getCustomPendingSessionTimeout();
            // The disconnect budget not used by the pending wait goes to the logoff timer; for
            // example, values 10 and 3 give a logoff timer of 7. Otherwise, any non-zero timeout,
            // including -1, logs off at once.
            if(disconnectTimeout > customerConfiguredPendingTimeout) {
               int diffValue = disconnectTimeout - customerConfiguredPendingTimeout;
               Log_Debug("As steal session fails, start a logoff timer with value: " + diffValue);
               // Retain the diff time in logoff timer to use the disconnect configuration
               startLogoffSessionTimer(diffValue);
            } else if (disconnectTimeout != 0) {
               doLogoutDesktop(0, false);
            }
         }

         // Runs after the timeout handling. The reconnect session becomes the expired one and
         // SESSION_PENDING_STOP is reported.
         killPendingSession();

      } else if (this.session != null && session.getState().equalsIgnoreCase("ConnectPending")) {
         // Closing normal pending session
         stopPendingSessionTimer();
         // A session that never connected has nothing to keep, so the desktop is logged off.
         stopLogoffSessionTimer();
         Log_Info("Destroy desktop when BlastWorker failed in pending session case.");
         doLogoutDesktop(0, false);

      } else {
         // Any other destroyed worker is treated as the primary connection going away; that path
         // returns early if no client was connected.
         primarySessionDisconnected();
      }
   }

   protected void processSessionRegainControlEvent(BlastIPCEvent event) {
      Log_Info("The blast worker has regained control.");
      if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING ||
            desktopStatus.get() == DesktopStatus.DESKTOP_END) {
         // do nothing in desktop unlogging and destory state
      } else {
         if (this.collabHandler != null) {
            this.collabHandler.primarySessionRegainControl(true);
         }
      }
   }

   protected void processDesktopDaemonResponseEvent(DesktopDaemonIPCResponseEvent event) {
      Log_Debug("Process desktop server response event");
      DesktopRequestTask requestTask  = null;

      requestTask = requestQueue.peek();
      if (!event.getResult()) {
         Log_Error("DesktopDeamon failed to handle ipc request, request name is " + event.getName()
                  + ", error reason: " + event.getReason());
         // A daemon failure before the desktop is ready ends it: the desktop is marked END,
         // SESSION_END is reported and every queued request is cancelled. Later, only a failure
         // matching the head request cancels that request.
         if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
            stopPrepareDesktopTimer();
            doLogoutDesktop(0, true);
            desktopStatus.set(DesktopStatus.DESKTOP_END);
            deleteEnvironmentFile();
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_END, this);
            session = null;
            while ((requestTask = requestQueue.peek()) != null) {
               cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Failed to create desktop");
            }
         } else if (requestTask != null && event.getResponseId() == requestTask.getRequestId()) {
            cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, null);
         }
         return;
      }
   }

   /**
    * Handles the desktop ready event: creates a console session for a console
    * desktop, otherwise asks the blast server to start the pending session.
    */
   protected void processDesktopReadyEvent(DesktopDaemonIPCEvent event) {
      Log_Info("Desktop is ready now, display is " + event.getXDisplay());

      // DesktopReady ends the prepare-desktop deadline.
      stopPrepareDesktopTimer();

      this.isConsoleDesktop = event.isConsoleDesktop();
      this.isXdmcp = event.isXdmcp();
      // A console desktop reports an existing local login, so it goes straight to LOGGED.
      DesktopStatus currentStatus = isConsoleDesktop ? DesktopStatus.DESKTOP_LOGGED
                                                      : DesktopStatus.DESKTOP_READY;
      // The status changes only from INIT. A DesktopReady arriving after a logout or end is
      // ignored.
      if (!desktopStatus.compareAndSet(DesktopStatus.DESKTOP_INIT, currentStatus)) {
         Log_Error("Failed to set desktop status to ready, excepted: init, actual: " + desktopStatus.get());
         return;
      }

      this.xdisplay = event.getXDisplay();
      this.xauthority = event.getXAuth();
      // The watermark file can only be written now that xdisplay is known, if a start request
      // already supplied clientInfo.
      if (clientInfo != null) {
          updateWatermarkInfoToFile();
      }

      // For a console desktop, a pending start request is rejected with MAXSESSIONS, and a CONSOLE
      // session is built for the locally logged-in user. Its DN is looked up by user id when VADC
      // is installed, and by name and domain otherwise.
      if (isConsoleDesktop) {
         String userName = event.getUserName();
         String userDomain = event.getUserDomain();

         if (this.config.isHelpDeskEnabled()) {
            this.helpdeskHandler.setUserName(userName);
            this.helpdeskHandler.setDisplay(xdisplay.substring(1));

            PropertyBag timingLogon =  TimingProfiler.getBreakdown(this.timingRoot, "clientLogon");
            TimingProfiler.setEndTime(timingLogon);
         }

         DesktopRequestTask requestTask = requestQueue.peek();
         if (requestTask instanceof StartSessionTask) {
            if(requestTask.isPending()) {
               StartSessionTask sst = (StartSessionTask)requestTask;
               Log_Warn("Cannot create additional sessions, already have a console session for: " + userName);
               cancelRequestTask(sst, AgentResponseCodes.AgentErrorCode.AGENT_ERR_MAXSESSIONS, null);
            }
         }

         String userDn = "";
         if(config.isVADCInstalled()) {
            String userSid = LinuxUtilities.GetUserUid(userName);
            userDn = UserSidUtils.getInstance().getUserDnBySid(userSid);
         } else {
            userDn = UserSidUtils.getInstance().getUserDnByName(userName, userDomain);
         }
         session = new Session("", userDn, userName, userDomain, "", "", config.getServerDn(),
                               Protocol.CONSOLE, SessionType.DESKTOP, 0, "", "", null, null);
         session.setStateConnected();
         Log_Debug("Console session created for user: " + userName + ", domain: " + userDomain);
         notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);

         if (this.config.isHelpDeskEnabled()) {
            TimingProfiler.setEndTime(timingRoot);
            if (!TimingProfiler.processTimings(timingRoot)) {
               Log_Warn("Timing profiler processTimings maynot correct!");
            }

            notifyAgent.notifySessionEvent(SessionEventType.SESSION_LOGON_TIMING_PROFILER, this);
         }
      } else {
         // For a brokered desktop, the IPC token is registered, and a start request that was
         // waiting for the desktop now starts the blast worker with the token made when that
         // request was handled.
         ipcToken = event.getToken();
         IpcConnectionMgr ipcConnectionMgr = IpcConnectionMgr.getInstance();
         if (ipcConnectionMgr != null) {
            ipcConnectionMgr.prepareClientMagic(desktopId, ipcToken);
         }

         DesktopRequestTask requestTask = requestQueue.peek();
         if (requestTask instanceof StartSessionTask) {
            if(requestTask.isPending()) {
               StartSessionTask sst = (StartSessionTask)requestTask;
                  sst.protocolBegin = System.currentTimeMillis();
                  String workerPath = config.getScriptStartBlastWorker();
                  String displayToplogy = this.clientInfo == null ? null :
                     this.clientInfo.get("Displays.Topology");
                  BlastIPCHandler.sendStartSessionRequest(sst.getRequestId(), desktopId,
                        blastProtocolVAuthToken, workerPath, displayToplogy,
                        generateBlastWorkerParameters());
            }
         }
      }
   }

   private void endDesktop() {

      // Tears the desktop down in order: SSO entry, every timer and the unlock thread, the IPC
      // token, helpdesk state, then the status files and policy config. SESSION_END is reported
      // while session is still set, so the listener can read it. The pending logout, kill or
      // disable request is completed, and every other queued request is cancelled.
      cleanSSOEntry();

      stopPrepareDesktopTimer();
      stopDestroyDesktopTimer();
      stopLockDesktopTimer();

      stopPreLaunchSessionTimer();
      stopActiveSessionTimer();
      stopPendingSessionTimer();
      stopLogoffSessionTimer();
      stopEmptySessionTimer();
      stopAsyncUnlockThread(true);

      IpcConnectionMgr ipcConnectionMgr = IpcConnectionMgr.getInstance();
      if ( ipcConnectionMgr != null) {
         ipcConnectionMgr.destroyClientMagic(desktopId);
      }

      if (this.config.isHelpDeskEnabled()) {
         helpdeskHandler.setDisplay(null);
         helpdeskHandler.setUserName(null);
         helpdeskHandler.setClientInfo(null);
      }

      // A session that never connected gets no logoff time.
      if (session != null && !session.getState().equalsIgnoreCase("ConnectPending")) {
         session.setLogoffTime();
      }

      // Set before the files are deleted, so a later doLogoutDesktop sees END and returns early.
      desktopStatus.set(DesktopStatus.DESKTOP_END);
      deleteEnvironmentFile();
      this.deleteScreenLockStatusFile();
      this.deleteDpiSyncInfoFile();
      this.deleteWatermarkInfoFile();

      this.cleanUEMConfig();
      this.config.removeUEMAdapter(desktopId);

      if (collabHandler != null) {
         collabHandler.endCollaboration();

         if (System.getenv("GCOV_PREFIX") != null) {
            ipcConnectionMgr.closeConnection("SessionCollaboration", desktopId);
         }
      }

      notifyAgent.notifySessionEvent(SessionEventType.SESSION_END, this);
      session = null;

      // Logout, kill and disable requests wait at the head for this moment, so they are answered
      // as successful rather than cancelled.
      DesktopRequestTask requestTask = requestQueue.peek();
      if (requestTask instanceof LogoutSessionTask || requestTask instanceof KillSessionTask ||
            requestTask instanceof DisableAgentTask) {
         completeRequestTask(requestTask);
      }

      //Cancel the remaining requests, the failure will be sent to the broker.
      while ((requestTask = requestQueue.peek()) != null) {
         cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Desktop have logoff");
      }
   }

   protected void processDesktopDestroyedEvent(DesktopDaemonIPCEvent event) {
      Log_Debug("Desktop was destroyed now.");

      /**
       * If the desktop is not a console desktop, destroy the blast session here.
       */
      if (desktopStatus.get() != DesktopStatus.DESKTOP_INIT && isConsoleDesktop == false) {
         // A blast session exists only after INIT and only for non-console desktops, so only then
         // is it destroyed.
         BlastIPCHandler.sendDestroySessionRequest(0, this.desktopId);
      }

      endDesktop();
   }

   protected void processDesktopControllerResponseEvent(DesktopControllerIPCResponseEvent event) {
      Log_Debug("Process desktop controller response event");
      DesktopRequestTask requestTask = null;

      requestTask = requestQueue.peek();
      if (!event.getResult()) {
         Log_Error("DesktopController failed to handle ipc request, request name is " + event.getName()
                  + ", error reason: " + event.getReason());
         // A failed normal logout is retried as a forced logout, which destroys the desktop
         // through the daemon.
         if (event.getName().equalsIgnoreCase("LogoutDesktop")) {
            doLogoutDesktop(0, true);
            return;
         } else if (requestTask != null && event.getResponseId() == requestTask.getRequestId()) {
            cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, null);
         }
      }
   }

   /**
    * On user login the desktop becomes LOGGED and the desktop info file is written. Then either a
    * console session is created for an unbrokered login, or the brokered session is updated. The
    * post-login scripts run, and if a client is connected, the helpers that need a logged-in user
    * start. Any throwable is logged and not rethrown.
    */
   protected void processDesktopLoggedEvent(DesktopControllerIPCEvent event) {
      String userName = event.getUserName();
      String domainName = event.getUserDomain();
      String runtimeDir = event.getRuntimeDir();
      desktopType = DesktopType.GetDesktopType(event.getDesktopType());

      try {
         Log_Info("Handling user login event for user: " + userName + ", domain: " + domainName
               + ", desktop type: " + desktopType.toString());

         // VMW_DESKTOP_ID is added to the map received from the event, which later helper
         // processes then get as an environment variable.
         if (event.getDesktopEnvs() != null) {
            desktopEnvs = event.getDesktopEnvs();
            desktopEnvs.put("VMW_DESKTOP_ID", String.valueOf(desktopId));
         }

         // Returns before LOGGED is set, so a disabled agent's desktop never reaches the logged-in
         // state.
         if (sessionDisabled.get()) {
            Log_Info("The agent has been disabled");
            return;
         }

         desktopStatus.set(DesktopStatus.DESKTOP_LOGGED);
         updateDesktopInfoToFile(userName, desktopType);
         if (this.config.isHelpDeskEnabled()) {
            this.helpdeskHandler.setUserName(userName);
            this.helpdeskHandler.setDisplay(xdisplay.substring(1));

            PropertyBag timingLogon =  TimingProfiler.getBreakdown(this.timingRoot, "clientLogon");
            TimingProfiler.setEndTime(timingLogon);
         }

         // Serialised with lockScreen and the unlock thread, which check desktopStatus and session
         // under the same monitor.
         synchronized (this) {
            // No session means the user logged in locally without a broker request. The desktop is
            // treated as a console desktop and given a CONSOLE session.
            if (session == null) {
               isConsoleDesktop = true;

               String userDn = "";
               if(config.isVADCInstalled()){
                  String userSid = LinuxUtilities.GetUserUid(userName);
                  userDn = UserSidUtils.getInstance().getUserDnBySid(userSid);
               } else {
                 userDn = UserSidUtils.getInstance().getUserDnByName(userName, domainName);
               }
               session = new Session("", userDn, userName, domainName, "", "", config.getServerDn(),
                                     Protocol.CONSOLE, SessionType.DESKTOP, 0, "", "", null, null);
               session.setStateConnected();
               Log_Debug("Console session created for user: " + userName + ", domain: " + domainName);
               notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);

               // The post-login user script runs only if the per-display runtime directory could
               // be recreated for this user.
               if (createUserRuntimeDir(userName)) {
                  String scriptPostLoginUser = config.getScriptPostLoginUser();
                  if (!StringUtils.isEmpty(scriptPostLoginUser)) {
                     DesktopControllerIPCHandler.sendStartProcessRequest(
                           desktopId, "PostLoginUser", scriptPostLoginUser, null, false, -1, null);
                  }
               }

               // The post-login script gets the optional -k layout, -U when USB is allowed, and -u
               // with the user name, for example "-k <layout> -U -u <user>".
               String scriptPostLogin = config.getScriptPostLogin();
               if (!StringUtils.isEmpty(scriptPostLogin)) {
                  List<String> postLoginParams = new ArrayList<String>();

                  String keyboardLayout = getKeyboarLayout();
                  if (!StringUtils.isEmpty(keyboardLayout)) {
                     postLoginParams.add("-k");
                     postLoginParams.add(keyboardLayout);
                  }

                  if (isUsbEnabledForSession()) {
                     postLoginParams.add("-U");
                  }

                  postLoginParams.add("-u");
                  postLoginParams.add(userName);

                  DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, 0,
                        "PostLogin", scriptPostLogin, postLoginParams, desktopEnvs, false);
               }
            } else {
               //Clean the SSO entry
               cleanSSOEntry();

               // StringUtils.compare handles nulls, so a missing user or domain also counts as a
               // change and is written to the session.
               if (StringUtils.compare(userName, session.getUsername()) != 0 ||
                   StringUtils.compare(domainName, session.getDomainName()) != 0) {
                  Log_Debug("Existing session user changed from: " + session.getUsername() +
                        " to " + event.getUserName() + " and domain changed from: " +
                        session.getDomainName() + " to " + domainName);
                  session.setUsername(userName);
                  session.setDomainName(domainName);
               }

               // Only a ConnectPending session moves to Connected here, and only while a client is
               // connected. Other states are logged as unexpected.
               if (session.getState().equalsIgnoreCase("ConnectPending")) {
                  if (isClientConnected()) {
                     session.setStateConnected();
                     notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);
                  } else {
                     Log_Info("Skip send connect message as the client is not connected");
                  }
               } else {
                  Log_Error("The session state " + session.getState() +
                        " is incorrect when the user logged in");
               }

               // The runtime directory from the event is given to the vmwblast group with mode
               // rwxr-x---.
               if (runtimeDir != null) {
                  Path file = Paths.get(runtimeDir);
                  Utils.setOwnerForFile(file, null, "vmwblast");
                  Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-x---"));
               }

               if (createUserRuntimeDir(userName)) {
                  String scriptPostLoginUser = config.getScriptPostLoginUser();
                  if (!StringUtils.isEmpty(scriptPostLoginUser)) {
                     DesktopControllerIPCHandler.sendStartProcessRequest(
                           desktopId, "PostLoginUser", scriptPostLoginUser, null, false, -1, null);
                  }
               }

               String scriptPostLogin = config.getScriptPostLogin();
               if (!StringUtils.isEmpty(scriptPostLogin)) {
                  List<String> postLoginParams = new ArrayList<String>();

                  String keyboardLayout = getKeyboarLayout();
                  if (!StringUtils.isEmpty(keyboardLayout)) {
                     postLoginParams.add("-k");
                     postLoginParams.add(keyboardLayout);
                  }

                  if (isUsbEnabledForSession()) {
                     postLoginParams.add("-U");
                  }

                  postLoginParams.add("-u");
                  postLoginParams.add(userName);

                  DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, 0,
                        "PostLogin", scriptPostLogin, postLoginParams, desktopEnvs, false);
               }

               // These helpers need a logged-in user, so startOutProcFeatures skipped them when
               // the connection came before the login. They start here for the existing
               // connection.
               if (isClientConnected()) {
                  // start the CDR server, CollabUI and printer server.
                  controlCDRServer(primaryBlastConnectionId, true);
                  controlCollabUI(primaryBlastConnectionId, true);
                  controlPrintServer(primaryBlastConnectionId, true, false);

                  // notify rdeSvc that the user has logged on.
                  if (session.isAppSession() && config.supportRemoteApp()) {
                     RdeServerIPCHandler.notifyRdeServerUserLogon(true, desktopId);
                  }

                  RdeServerIPCHandler.notifyRdeServerDpiSync(desktopId);
                  this.updateWatermarkInfoToFile();
                  // send the watermark data notification to RdeSvc
                  RdeServerIPCHandler.notifyRdeServerWatermarkDataReady(desktopId);

                  // The extension is activated for application sessions and deactivated for
                  // desktop sessions. The application launches now unless the session is
                  // pre-launched.
                  if (config.supportRemoteApp()) {
                     if (session.isAppSession()) {
                        controlExtension(true, primaryBlastConnectionId);
                        if (!session.isPreLaunchSession()) {
                           launchApplication(session.applicationId, session.applicationExecutable, session.applicationArguments, primaryBlastConnectionId);
                        }
                     } else {
                        controlExtension(false, primaryBlastConnectionId);
                     }
                  }
               }
            }
         }

         // Check whether need to send timing profiler from agent to broker
         if (this.config.isHelpDeskEnabled()) {
            // The clientLogon timing is closed above. The whole tree is finished and sent for each
            // login while helpdesk is enabled.
            TimingProfiler.setEndTime(timingRoot);
            if (!TimingProfiler.processTimings(timingRoot)) {
               Log_Warn("Timing profiler processTimings maynot correct!");
            }

            notifyAgent.notifySessionEvent(SessionEventType.SESSION_LOGON_TIMING_PROFILER, this);
         }
      } catch (Throwable t) {
         Log_Error("Error handle login event:" + Utils.printExceptionStack(t));
      }
   }

   /**
    * The status file is per display: a missing one is created read-only (r--r--r--) and owned by
    * vmwblast before the text is written. If creation fails, nothing is written.
    */
   private void writeScreenLockStatus(String content) {
      Set<PosixFilePermission> perms;
      FileAttribute<Set<PosixFilePermission>> fileAttributes;

      Path path = Paths.get(screenLockStatusFile + xdisplay);

      try {
         if (Files.notExists(path)) {
            perms = PosixFilePermissions.fromString("r--r--r--");
            fileAttributes = PosixFilePermissions.asFileAttribute(perms);
            Files.createFile(path, fileAttributes);

            Utils.setOwnerForFile(path, "vmwblast", "vmwblast");
         }
      }
      catch (IOException e) {
         Log_Error("Failed to create screenLockStatus file " + screenLockStatusFile + xdisplay);
         return;
      }

      Utils.writeTextFile(path, content);
   }

   /**
    * Writes CLIENTDPI and DPISYNC into the per-display DPI file, creating it with rw-r--r-- if
    * needed. It returns false when no client info, display or client DPI is known.
    */
   private boolean updateDpiSyncInfoToFile() {
      if ((clientInfo == null) || StringUtils.isEmpty(xdisplay)) {
         return false;
      }

      String clientDpi = clientInfo.get("Displays.SystemDpi");
      if (StringUtils.isEmpty(clientDpi)) {
         return false;
      }

      String filename = this.getDpiSyncInfoFile();
      try {
         Path path = Paths.get(filename);
         if (Files.notExists(path)) {
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r--r--");
            FileAttribute<Set<PosixFilePermission>> fileAttributes =
                  PosixFilePermissions.asFileAttribute(perms);
            Files.createFile(path, fileAttributes);
         }
      }catch (IOException e) {
         Log_Error("Failed to create DpiSyncInfo file " + filename + " exception:" + e.getMessage());
         return false;
      }

      Map<String, String> properties = new HashMap<String, String>();
      properties.put("CLIENTDPI", clientDpi);
      properties.put("DPISYNC", String.valueOf(this.config.isDpiSyncEnable()));

      return this.updatePropertiesToFile(properties, filename);
   }

   /**
    * Writes the client and user details for the watermark into the per-display file. It needs
    * clientInfo, xdisplay and a session, and returns false without them.
    */
   private boolean updateWatermarkInfoToFile() {
      if ((clientInfo == null) || StringUtils.isEmpty(xdisplay) || (session == null)) {
         return false;
      }

      String userName = session.getUsername();
      String clientConnectTime = Long.toString(session.getConnectTime());
      String brokerUserName = clientInfo.get("Broker_UserName");
      String brokerDomainName = clientInfo.get("Broker_DomainName");
      String remoteClientIP = clientInfo.get("IP_Address");
      String userDomain = session.getDomainName();

      String machineName = clientInfo.get("Machine_Name");

      String filename = this.getWatermarkInfoFile();
      try {
         Path path = Paths.get(filename);
         if (Files.notExists(path)) {
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r--r--");
            FileAttribute<Set<PosixFilePermission>> fileAttributes =
                  PosixFilePermissions.asFileAttribute(perms);
            Files.createFile(path, fileAttributes);
         }
      }catch (IOException e) {
         Log_Error("Failed to create watermark info file " + filename);
         return false;
      }

      Map<String, String> properties = new HashMap<String, String>();
      properties.put("BrokerUserName", brokerUserName);
      properties.put("RemoteClientIP", remoteClientIP);
      properties.put("BrokerDomainName", brokerDomainName);
      properties.put("MachineName", machineName);
      properties.put("UserDomain", userDomain);
      properties.put("UserName", userName);
      properties.put("ClientConnectTime", clientConnectTime);

      return this.updatePropertiesToFile(properties, filename);
   }

   /**
    * The file is named from the display without its first character and is not created here. If it
    * does not exist, updatePropertiesToFile returns false.
    */
   private boolean updateDesktopInfoToFile(String username, DesktopType desktoptype) {
      if(StringUtils.isEmpty(xdisplay)) {
         Log_Error("Failed to update desktop info file, display is empty.");
         return false;
      }

      String filename = desktopInfoFilePath + "vmw_desktopid." +
                 xdisplay.substring(1);

      Map<String, String> properties = new HashMap<String, String>();
      properties.put("USERNAME", username);
      properties.put("DESKTOPTYPE", desktoptype.toString());

      return this.updatePropertiesToFile(properties, filename);
   }

   /**
    * Reads the existing properties, overlays the new entries and rewrites the whole file as UTF-8.
    * Keys not in the map are kept. A missing file, an empty map or an empty name returns false.
    */
   private boolean updatePropertiesToFile(Map<String, String> properties, String filename) {

      if (properties == null || properties.isEmpty() || StringUtils.isEmpty(filename)) {
         return false;
      }

      Log_Trace("Update " + filename + " with " + properties);
      try {
         InputStream in = new FileInputStream(filename);
         Properties props = new Properties();
         props.load(in);
         in.close();

         props.putAll(properties);

         Writer out = new BufferedWriter(new OutputStreamWriter(
               new FileOutputStream(filename), Charset.forName("utf-8")));
         props.store(out, null);
         out.close();
      } catch (FileNotFoundException ex) {
         Log_Error("Failed to write propertes to " + filename + ", file doesn't exist.");
         return false;
      } catch (Exception ex) {
         Log_Error("Failed to write propertes to " + filename + ", error: " + Utils.printExceptionStack(ex));
         return false;
      }

      return true;
   }

   /**
    * Marks the screen LOCKED and writes the status file. If no client is connected, a lock that
    * this handler started on disconnect goes on to finish the disconnect. Otherwise a
    * broker-visible lock is reported and acknowledgement is awaited. Application sessions and
    * collaboration are told in the finally block, even on the early return from the catch.
    */
   protected synchronized void processDesktopLockedEvent(DesktopControllerIPCEvent event) {
      ScreenLockStatus currentStatus = screenLockStatus.get();

      // A repeated LockedScreen event changes nothing.
      if (this.isDesktopLocked()) {
         Log_Warn("Screen was already locked, skip locked event");
         return;
      }

      Log_Debug("Screen is locked");

      screenLockStatus.set(ScreenLockStatus.SCREEN_LOCKED);
      writeScreenLockStatus("screen locked");

      // postPrimarySessionDisconnected after locking is completed for disconnected session
      if (!isClientConnected()) {
         // SCREEN_LOCKING was set by lockScreen(true) in primarySessionDisconnected, which
         // deferred this step until the lock finished.
         if (currentStatus == ScreenLockStatus.SCREEN_LOCKING) {
            postPrimarySessionDisconnected();
         }
         Log_Debug("Skip send session lock notification for disconnected session");
         return;
      }

      // Console sessions have no broker lock notification.
      if(session.getSessionProtocol().equalsIgnoreCase(Protocol.CONSOLE.toString())) {
         Log_Debug("Skip send session lock notification for console session");
         return;
      }

      try {

         /**
          * On locking of primary connection, send session locked notification
          * and wait for its acknowledgement.
          */
         if (currentStatus != ScreenLockStatus.SCREEN_LOCKING && isClientConnected()) {
            // Restarting the acknowledgement timer gives the new notification a fresh lock id and
            // retry budget.
            stopLockAckTimer();
            startLockAckTimer();

            notifyAgent.notifySessionEvent(SessionEventType.SESSION_SCREEN_LOCKED, this);
         }
      } catch (Exception e) {
         Log_Error("Failed to send session lock notification: " + e.getMessage());
         return;

      } finally {
         /**
          * Send Update to RdeServer the Current Screen Locked
          * status
          */
         if (session.isAppSession() && config.supportRemoteApp()) {
            RdeServerIPCHandler.notifyRdeServerScreenLock(true, desktopId);
         }

         // Collaboration is told the primary session has lost control while the screen is locked.
         if (this.collabHandler != null) {
            this.collabHandler.primarySessionRegainControl(false);
         }
      }
   }

   protected synchronized void processDesktopUnlockedEvent(DesktopControllerIPCEvent event) {
      if (screenLockStatus.get() == ScreenLockStatus.SCREEN_UNLOCKED) {
         Log_Warn("Screen was already unlocked, skip unlocked event");
         return;
      }

      Log_Debug("Screen is unlocked");

      // Marks the screen unlocked, then stops the acknowledgement timer, since an unlocked screen
      // needs no lock acknowledgement.
      screenLockStatus.set(ScreenLockStatus.SCREEN_UNLOCKED);

      stopLockAckTimer();

      writeScreenLockStatus("screen unlocked");

      if (session != null && session.isAppSession() && config.supportRemoteApp()) {
         RdeServerIPCHandler.notifyRdeServerScreenLock(false, desktopId);
      }
   }

   /**
    * Losing the desktop controller outside a logout starts the 15-second destroy timer, and
    * onDestroyDesktopTimeout then forces the logout.
    */
   protected void processDesktopControllerLostEvent(DesktopControllerIPCEvent event) {
      // do nothing if the desktop is already logging out or ended.
      if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING ||
            desktopStatus.get() == DesktopStatus.DESKTOP_END) {
         return;
      }

      // If getting DesktopController Lost notification, then wait for 15 secs for gentle logoff.
      Log_Info("Desktop Controller lost, destroy desktop after 15 seconds.");
      startDestroyDesktopTimer(DESTROY_DESKTOP_TIMEOUT_SECS);
   }

   /**
    * rdeSvc asks whether the user is logged in. When the user is, the DPI and watermark notices
    * follow.
    */
   protected void processQueryUserLogonEvent(RdeServerIPCEvent event) {
      RdeServerIPCHandler.notifyRdeServerUserLogon(getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED, desktopId);
      if (getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED) {
         RdeServerIPCHandler.notifyRdeServerDpiSync(desktopId);
         // send the watermark data notification to RdeSvc
         RdeServerIPCHandler.notifyRdeServerWatermarkDataReady(desktopId);
      }
   }

   protected void processQueryScreenLockEvent(RdeServerIPCEvent event) {
      RdeServerIPCHandler.notifyRdeServerScreenLock(isDesktopLocked(), desktopId);
   }

   /**
    * session is used without a null check here. Connected pre-launched sessions ignore the empty
    * flag, because no application has been started yet.
    */
   protected void processRemoteContentChangedEvent(RdeServerIPCEvent event) {
      boolean isEmpty = event.getIsEmpty();

      session.setStateEmpty(isEmpty);

      Log_Debug("Get rdeServer notification that session becomes " + (isEmpty ? "empty" : "non-empty"));

      //skip empty event on a connected pre-launch session
      if (isClientConnected()  && session.isPreLaunchSession()) {
         Log_Debug("Skip handle empty session on a pre-launch session");
         return;
      }

      handleEmptySession(isEmpty);
   }

   /**
    * Each UI request type, compared case-insensitively, maps to one CollabHandler call.
    * collabHandler is not checked for null here.
    */
   protected void processCollabEvent(CollabIPCEvent event) throws Exception {
      Log_Debug("Get message from collabUI " + event.getEventType());
      if (event.getEventType().equalsIgnoreCase("GETCLIENTINFO")) {
         this.collabHandler.handleUIClientInfo();
      } else if (event.getEventType().equalsIgnoreCase("LOOKUPACCOUNT")) {
         this.collabHandler.handleUILookupAccount(event);
      } else if (event.getEventType().equalsIgnoreCase("ADDCOLLABORATIVEUSERS")) {
         this.collabHandler.handleUIAddCollaborators(event);
      } else if (event.getEventType().equalsIgnoreCase("ALLOWINPUT")) {
         this.collabHandler.handleUIAllowInput(event.getUserSid(), event.getAllowInput());
      } else if (event.getEventType().equalsIgnoreCase("REMOVEUSER")) {
         this.collabHandler.handleUIRemoveUser(event);
      } else if (event.getEventType().equalsIgnoreCase("ENDCOLLABORATION")) {
         this.collabHandler.endCollaboration();
      } else {
         Log_Error("Unknown ipc event from collabUI.");
      }
   }

   /**
    * Timer expiries are queued as DesktopTimeoutEvent objects, so they run here in order with the
    * other events.
    */
   protected void processTimeoutEvent(DesktopTimeoutEvent event) throws Exception {
      Log_Debug(event.getEventType() + " happen");
      if (event.getEventType().equalsIgnoreCase("PendingSessionExpired")) {
         handlePendingSessionExpired();
      } else if (event.getEventType().equalsIgnoreCase("LockDesktopExpired")) {
         handleLockDesktopTimeout();
      } else {
         Log_Error("Unknown timeout event " + event.getEventType());
      }
   }

   public Session getCurrentSession() {
      return this.session;
   }

   /**
    * Called when the TTL timer fires. A connected session is terminated with the EXPIRED reason; a
    * ConnectPending session is left alone.
    */
   public void activeSessionEnded() throws Exception {
      try {
         if (session.getState().equalsIgnoreCase("ConnectPending")) {
            Log_Debug("The current session is pending");
         } else {
            Log_Info("Disconnect session for user: " + session.userName +
                  " sessionId: " + session.getSessionID() + " because the session ttl timer expired.");
            if (isClientConnected()) {
               BlastIPCHandler.sendTerminatetSessionRequest(0, desktopId,
                     primaryBlastConnectionId, BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED);
            }
         }

      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   /**
    * Called when the logoff timer fires. Only a session still Disconnected is logged off, and only
    * when the configured timeout is -1 or positive.
    */
   public void disconnectedSessionEnded() throws Exception {
      try {
         if (session.getState().equalsIgnoreCase("Disconnected")) {
            if (this.config.getDisconnectTimeout() != null) {
               int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
               if (disconnectTimeout == -1 || disconnectTimeout > 0) {
                  Log_Info("Disconnect session timeout: " + this.config.getDisconnectTimeout());
                  doLogoutDesktop(0, false);
               }
            }
         }
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   /**
    * Both timers are stopped, whatever mode is passed.
    */
   public void cancelSessionTimer(final SessionTimer.Mode mode) {
      stopActiveSessionTimer();
      stopPendingSessionTimer();
   }

   /**
    * Handles the expiry of the wait for a client. A pending reconnect is dropped and the
    * disconnect timeout is applied. A logged-in desktop is logged off with no pending-expired
    * event. A desktop still READY moves its session to expiredSession and logs off.
    */
   private void handlePendingSessionExpired() throws Exception {
      try {
         if (this.session != null) {
            NDC.push(session.context);
          }

         stopPendingSessionTimer();

         stopLogoffSessionTimer();

         if (this.pendingReconnectSession != null) {
            Log_Info("Pending reconnect session timeout.");

            if (this.config.getDisconnectTimeout() != null) {
               int disconnectTimeout = Integer.parseInt(config.getDisconnectTimeout());
               int customerConfiguredPendingTimeout = config.getCustomPendingSessionTimeout();
               // The disconnect budget not used by the pending wait goes to the logoff timer; for
               // example, values 10 and 3 give a timer of 7. Otherwise, any non-zero timeout logs
               // off at once.
               if(disconnectTimeout > customerConfiguredPendingTimeout) {
                  int diffValue = disconnectTimeout - customerConfiguredPendingTimeout;
                  Log_Debug("As steal session fails, start a logoff timer with value: " + diffValue);
                  // Retain the diff time in logoff timer to use the disconnect configuration
                  startLogoffSessionTimer(diffValue);
               } else if (disconnectTimeout != 0) {
                  // log off immediately
                  if (disconnectTimeout <= customerConfiguredPendingTimeout) {
                     doLogoutDesktop(0, false);
                  }
               }
            }

            // The dropped reconnect session is kept as expiredSession, so the
            // SESSION_PENDING_EXPIRED listener can read it.
            expiredSession = pendingReconnectSession;
            pendingReconnectSession = null;
         } else if (this.desktopStatus.get() != DesktopStatus.DESKTOP_READY) {
            // The user is already logged in, so no client connected in time and the desktop is
            // logged off.
            Log_Debug("The user has logged in when pending session timer expires, log off agent.");
            doLogoutDesktop(0, false);

            return;
         } else {
            // The session is moved aside before the logout, so endDesktop finds session null and
            // the expired session survives for the notification below.
            expiredSession = this.session;
            session = null;
            Log_Info("Log off session if the start session timeout.");
            doLogoutDesktop(0, false);
         }

         if (this.expiredSession != null) {
            Log_Info("Pending session expired for user: " + expiredSession.getUsername() +
                  " sessionId: " + expiredSession.getSessionID() + " on: " + config.getName());
            notifyAgent.notifySessionEvent(SessionEventType.SESSION_PENDING_EXPIRED, this);
         }
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   /**
    * Called when the pending session timer expires; the expiry is handled on the event queue.
    */
   public void pendingSessionExpired() throws Exception {
      // The timer thread only queues the event; handlePendingSessionExpired runs later on the
      // queue.
      DesktopTimeoutEvent dte = new DesktopTimeoutEvent("PendingSessionExpired", desktopId);
      submitEventTask(dte);
   }

   public void emptySessionTimerExpired() throws Exception {
      Log_Info("empty session timeout");
      try {
         stopEmptySessionTimer();
         // The config decides whether an empty session is logged off or only disconnected with the
         // EXPIRED reason.
         if (this.config.getEmptySessionLogoff()) {
            doLogoutDesktop(0, false);
         } else {
            doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED);
         }
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   /**
    * A pre-launched session that was never used is disconnected with the EXPIRED reason rather
    * than logged off.
    */
   public void preLaunchSessionTimerExpired() throws Exception {
      try {
         stopPreLaunchSessionTimer();

         doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED);
      } finally {
         NDC.pop();
         NDC.remove();
      }
   }

   @Override
   public void onPrepareDesktopTimeout() throws Exception {
      Log_Error("Prepare desktop timeout");

      // Destroy the desktop and notify the error message to broker.
      if (this.desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
         // Only a desktop still in INIT is torn down. SESSION_END is reported and every queued
         // request is cancelled with a prepare failure.
         doLogoutDesktop(0, true);
         notifyAgent.notifySessionEvent(SessionEventType.SESSION_END, this);

         DesktopRequestTask requestTask = null;
         while ((requestTask = requestQueue.peek()) != null) {
            cancelRequestTask(requestTask, AgentResponseCodes.AgentErrorCode.AGENT_ERR_FAILURE, "Failed to prepare remote desktop");
         }
      }
   }

   @Override
   public void onDestroyDesktopTimeout() throws Exception {
      Log_Error("Normal logoff desktop timeout, try to froce destroy desktop");

      // destroy desktop failed. send the force logout request again.
      doLogoutDesktop(0, true);
   }

   /**
    * A lock that did not finish in 8 seconds still completes the disconnect that was waiting for
    * it.
    */
   private void handleLockDesktopTimeout() throws Exception {
      Log_Error("Normal lock desktop timeout.");
      postPrimarySessionDisconnected();
   }

   @Override
   public void onLockDesktopTimeout() throws Exception {
      DesktopTimeoutEvent dte = new DesktopTimeoutEvent("LockDesktopExpired", desktopId);
      submitEventTask(dte);
   }

   @Override
   public boolean CancelLockAcknowledgeTimer() {
      return stopLockAckTimer();
   }

   /**
    * Locking stops any pending unlock, sends the lock request and moves only UNLOCKED to LOCKING;
    * the 8-second lock timer starts only in that case. Unlocking sends the unlock request and
    * moves LOCKED or LOCKING to UNLOCKING; the UnlockedScreen event completes it. The method
    * returns true in every case.
    */
   public synchronized boolean lockScreen(boolean lock) {
      ScreenLockStatus currentStatus = screenLockStatus.get();

      Log_Debug("Going to " + (lock ? "locked" : "unlocked") + " screen, current status: " + currentStatus);

      if (lock) {
         stopAsyncUnlockThread(false);

         DesktopControllerIPCHandler.sendLockScreenRequest(desktopId);
         screenLockStatus.compareAndSet(ScreenLockStatus.SCREEN_UNLOCKED, ScreenLockStatus.SCREEN_LOCKING);
         if (screenLockStatus.get() == ScreenLockStatus.SCREEN_LOCKING) {
            stopLockDesktopTimer();
            startLockDesktopTimer(LOCK_DESKTOP_TIMEOUT_SECS);
         }
      } else {
         DesktopControllerIPCHandler.sendUnlockScreenRequestRequest(desktopId);
         if (currentStatus == ScreenLockStatus.SCREEN_LOCKED ||
               currentStatus == ScreenLockStatus.SCREEN_LOCKING) {
            screenLockStatus.set(ScreenLockStatus.SCREEN_UNLOCKING);
         }
      }

      Log_Debug("Current status: " + screenLockStatus.get());

      return true;
   }

   @Override
   public synchronized void ResendLockNotification() {
      // A null timer means the acknowledgement already arrived or the timer was stopped.
      if (lockAcknowledgeTimer == null) {
         return;
      }

      Log_Info("Lock ack timeout, re-send the lock notification message");

      // The notification is resent only while the screen is still locked and a session exists;
      // otherwise resending stops.
      if (isDesktopLocked() && session != null) {
         notifyAgent.notifySessionEvent(SessionEventType.SESSION_SCREEN_LOCKED, this);
      } else {
         stopLockAckTimer();
      }
   }

   @Override
   public void ssoAuthNotify() {}

   /**
    * Atomic references, because timer threads, the unlock thread and IPC callbacks read these
    * states outside the handler's monitor.
    */
   private AtomicReference<DesktopStatus> desktopStatus =
         new AtomicReference<DesktopStatus>(DesktopStatus.DESKTOP_INIT);
   private AtomicReference<ScreenLockStatus> screenLockStatus =
         new AtomicReference<ScreenLockStatus>(ScreenLockStatus.SCREEN_UNLOCKED);

   /**
    * Each timer field is null when the timer is inactive. The start methods ignore a second start,
    * and the stop methods cancel and clear the field.
    */
   private SessionTimer ttlTimer;
   private SessionTimer logoffTimer;
   // timer for user to re-connect the session
   private SessionTimer pendingSessionTimer;
   private SessionTimer prelaunchTimer;
   private SessionTimer emptySessionTimer;

   private DesktopTimer prepareDesktopTimer;
   private DesktopTimer destroyDesktopTimer;
   private DesktopTimer lockDesktopTimer;

   // Shared timer among multiple DesktopHandler
   private Timer sharedSessionTimer = null;

   /**
    * The single background PAM unlock, started by startAsyncUnlockThread and stopped on lock or at
    * the end of the desktop.
    */
   private AsyncUnlockThread asyncUnlockThread = null;

   /*
    * Root of the hierarchical breakdown of timing measures collected on this
    * handler.
    */
   private PropertyBag timingRoot = new PropertyBag();

   /**
    * True while a thread is draining the queues; guarded together with the queue checks in
    * triggerProcessQueue.
    */
   private AtomicBoolean processQueue = new AtomicBoolean(false);
   /**
    * Base paths. The display name is appended to the lock-status path, and per-display file names
    * are built under the desktop info path.
    */
   private static String screenLockStatusFile = "/var/vmware/viewagent/screen/screenLockStatus";
   private static String desktopInfoFilePath = "/var/vmware/vmw_desktop/";
   /**
    * Lock-free queues, because submitters on IPC, broker and timer threads add tasks while another
    * thread drains them.
    */
   private ConcurrentLinkedQueue<DesktopRequestTask> requestQueue = new ConcurrentLinkedQueue<DesktopRequestTask>();
   private ConcurrentLinkedQueue<DesktopEventTask> eventQueue = new ConcurrentLinkedQueue<DesktopEventTask>();

   /**
    * @return the command line parameters for the blast worker
    */
   protected List<String> generateBlastWorkerParameters()
   {
      // Builds the worker's argument list from the display, the X authority, the TLS settings, the
      // session user, the locale, the mode flags, the external port and the keyring names.
      // Optional values are added only when set.
      DisplayTopology dt = null;
      String language = null;

      // With locale sync on, the client language is turned into a locale name; for example,
      // "en-US" becomes "en_US.utf8". A value that already contains '.' keeps its own suffix.
      if (clientInfo != null && config.isLocaleSyncEnabled()) {
         language = clientInfo.get("Language");
         if (!StringUtils.isEmpty(language)) {
            language = language.replace("-", "_");
            if (language.indexOf('.') == -1) {
               language = language + ".utf8";
            }
            Log_Info("client language is " + language);
         } else {
            Log_Info("client info don't have language information.");
         }
      }

      List<String> params = new ArrayList<String>();
      params.add("-d"); params.add(xdisplay);
      params.add("-a"); params.add(xauthority);

      String sslProtocols = config.getSslProtocols();
      if (sslProtocols != null) {
         params.add("-p"); params.add(sslProtocols);
      }

      String sslCiphers = config.getSslCiphers();
      if (sslCiphers != null) {
         params.add("-c"); params.add(sslCiphers);
      }

      String tlsCurves = config.getTlsCurves();
      if (tlsCurves != null) {
         params.add("-C"); params.add(tlsCurves);
      }

      if (config.isSslCipherServerPreference()) {
         params.add("-s");
      }

      if (session != null) {
         params.add("-u"); params.add(session.getUsername());
      }

      if (!StringUtils.isEmpty(language)) {
         params.add("-l"); params.add(language);
      }

      if (this.config.getFIPSEnable()) {
         params.add("-f"); params.add("true");
      }

      if (this.config.isHelpDeskEnabled()) {
         params.add("-t");
      }

      // -v is passed when not in singleton mode.
      if (!this.config.isSingletonMode()) {
         params.add("-v");
      }

      if (this.config.useIPv6()) {
         params.add("-w");
      }

      if (this.blastExternalPort > 0) {
         params.add("-e"); params.add(String.valueOf(this.blastExternalPort));
      }

      if (this.config.isKeyringsEnabled()) {
         params.add("-k"); params.add(this.config.getSslCertName());
         params.add("-K"); params.add(this.config.getSslKeyName());
      }

      return params;
   }

   /**
    * Moves any pending reconnect session to expiredSession and reports SESSION_PENDING_STOP only
    * if there was one.
    */
   private synchronized void killPendingSession() {
      expiredSession = pendingReconnectSession;
      pendingReconnectSession = null;
      if (this.expiredSession != null) {
         notifyAgent.notifySessionEvent(SessionEventType.SESSION_PENDING_STOP, this);
      }
   }

   /**
    * session is read without a null check for the log line. A terminate request is sent only while
    * a primary connection exists.
    */
   public synchronized void doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult reason) {
      long requestId = 0;
      Log_Debug("Disconnect session for user: " + session.userName +
            " sessionId: " + session.getSessionID() + " disconnect reason: " + reason);

      if (isClientConnected()) {
         BlastIPCHandler.sendTerminatetSessionRequest(requestId, desktopId,
               primaryBlastConnectionId, reason);
      } else {
         // Skip disconnect when this session already disconnected.
         Log_Debug("The session " + this.session.getSessionID() + " already disconnected");
      }
   }

   public synchronized void doLogoutDesktop(int requestId, boolean isForce) {
      // In END nothing more is done. In INIT the desktop ends at once, and the daemon is asked to
      // destroy it.
      if (desktopStatus.get() == DesktopStatus.DESKTOP_END) {
         Log_Info("Desktop have already been destroyed");
         return;
      } else if (desktopStatus.get() == DesktopStatus.DESKTOP_INIT) {
         Log_Info("End the pending desktop");
         endDesktop();
         DesktopDaemonIPCHandler.sendDestroyDesktopRequest(requestId, desktopId);
         return;
      }

      // getAndSet marks the logout atomically. A second normal logout while one is running returns
      // here, but a forced one goes on.
      DesktopStatus currentStatus = desktopStatus.getAndSet(DesktopStatus.DESKTOP_UNLOGGING);
      if (currentStatus == DesktopStatus.DESKTOP_UNLOGGING && !isForce) {
         Log_Info("Logout has been under processing");
         return;
      }

      stopLockDesktopTimer();
      stopActiveSessionTimer();
      stopPendingSessionTimer();
      stopLogoffSessionTimer();

      if (this.config.isHelpDeskEnabled()) {
         helpdeskHandler.doLogoutDesktop();
         helpdeskHandler.setDisplay(null);
         helpdeskHandler.setUserName(null);
         helpdeskHandler.setClientInfo(null);
      }

      if (currentStatus == DesktopStatus.DESKTOP_LOGGED && !isForce && !isConsoleDesktop) {
         // This is normal logout desktop.
         startDestroyDesktopTimer(DESTROY_DESKTOP_TIMEOUT_SECS);
         // before disconnecting remote client stop control extension.
         if (session.isAppSession() && config.supportRemoteApp()) {
            controlExtension(false, primaryBlastConnectionId);
         }
         // A normal logout of a logged-in, non-console desktop first disconnects the client. The
         // UNLOGGING branch of primarySessionDisconnected then destroys the blast session and asks
         // the controller to log out. With no client, both requests are sent now. The 15-second
         // destroy timer forces the logout if it stalls.
         if (isClientConnected()) {
            doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_GENERIC_LOGOUT);
         } else {
            BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
            DesktopControllerIPCHandler.sendLogoutRequest(desktopId);
         }
      } else {
         // Forced logouts, console desktops and desktops not logged in are destroyed through the
         // daemon. The blast session is destroyed first when one can exist.
         if (currentStatus != DesktopStatus.DESKTOP_INIT && isConsoleDesktop == false) {
            BlastIPCHandler.sendDestroySessionRequest(0, desktopId);
         }
         DesktopDaemonIPCHandler.sendDestroyDesktopRequest(requestId, desktopId);
      }
   }

   /**
    * Starts or stops rdeSvc for one connection. At start it gets -c with the policy file, or else
    * -s to block screen capture when that is enabled locally, and -t with the SSO timeout, or 0
    * when SSO is not available.
    */
   private void controlRdeServer(long connectionId, boolean trigger) {
      long requestId = 0L;
      String name = "rdeSvc";
      String scriptStartRdeServer = config.getScriptStartRdeServer();
      List<String> params = new ArrayList<String>();

      if ((scriptStartRdeServer != null) && !scriptStartRdeServer.isEmpty()) {
         if (trigger) {
            String uemConfigFile = null;
            if (this.uemConfig != null) {
                uemConfigFile = this.uemConfig.getUEMConfigFile();
            }

            if (uemConfigFile != null) {
               params.add("-c");
               params.add(uemConfigFile);
            } else if (this.config.isBlockScreenCaptureLocalEnable()) {
               params.add("-s");
               params.add("BlockScreenCapture.enable=TRUE");
            }

            params.add("-t");
            if(isSsoAvailable()) {
               params.add(Integer.toString(this.config.getCustomSsoTimeout()));
            } else {
               params.add("0");
            }
            Log_Debug("Start rdeSvc on desktop " + desktopId + ", connection " + connectionId +
                  ", display " + xdisplay + ", SSO timeout " + this.config.getCustomSsoTimeout());

            DesktopDaemonIPCHandler.sendStartProcessRequest(requestId, desktopId, connectionId,
                  name, scriptStartRdeServer, params, desktopEnvs /*env*/, false /*environment*/);
         } else {
            Log_Debug("Stop rdeSvc on desktop " + desktopId + ", connection " + connectionId +
                  ", display " + xdisplay);

            DesktopDaemonIPCHandler.sendStopProcessRequest(requestId, desktopId,
                  connectionId, name, scriptStartRdeServer);
         }
      } else {
         Log_Warn("No rdeSvc script configured");
      }
   }

   /**
    * Runs the extension script with -e true or -e false on the given connection.
    */
   private void controlExtension(boolean activate, long connectionId) {
      String name = "controlExtension";
      String scriptcontrolExtension = config.getScriptControlExtension();
      List<String> params = new ArrayList<String>();

      if ((scriptcontrolExtension != null) && !scriptcontrolExtension.isEmpty()) {
         Log_Info("Start control extension script: " + scriptcontrolExtension +
               (activate ? ", activate" : ", deactivate"));
         params.add("-e");
         params.add(activate ? "true" : "false");
         DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, name, scriptcontrolExtension, params, true, connectionId);
      } else {
         Log_Warn("No control extension script configured");
      }
   }

   /**
    * Skipped unless printing redirection is installed and enabled for this desktop. The server
    * gets -u with the session user and -t "vdi" in singleton mode or "rdsh" otherwise. Stopping
    * sends a stop request only when stopserver is true.
    */
   private void controlPrintServer(long connectionId, boolean trigger, boolean stopserver) {
      String name = "printSvc";
      String scriptStartPrintRedir = config.getScriptStartPrintRedir();
      List<String>params = new ArrayList<String>();

      if (!config.isPrinterRedirInstalled() ||
            !config.isPrinterRedirEnabled(desktopId)) {
         Log_Debug("Printer redirection feature is not installed/enabled.");
         return;
      }

      if (StringUtils.isEmpty(scriptStartPrintRedir)) {
         Log_Error("No printer redirection startup script configured");
         return;
      }

      if (session != null && session.userName != null) {
         params.add("-u"); params.add(session.userName);
      } else {
         Log_Error("Failed to get session information to control printSvc");
         return;
      }

      params.add("-t");
      if (config.isSingletonMode()) {
         params.add("vdi");
      } else {
         params.add("rdsh");
      }

      if (trigger) {
         Log_Info("Start printer redirection server");
         DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name,
               scriptStartPrintRedir, params, desktopEnvs, false /*environment*/);
      } else {
         Log_Info("Stop printer redirection server");
         if (stopserver) {
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId,
                  name, scriptStartPrintRedir);
         }
      }
   }

   /**
    * Skipped unless CDR is installed and enabled for this desktop. The user joins the fuse group
    * before the server starts and leaves it after the stop request is sent.
    */
   private void controlCDRServer(long connectionId, boolean trigger) {
      String name = "cdrserver";
      String scriptStartCDR = config.getScriptStartCDR();

      if (!config.isCDRInstalled() || !config.isCDREnable(desktopId)) {
         Log_Debug("CDR feature is not enabled.");
         return;
      }
      if (scriptStartCDR != null && !scriptStartCDR.isEmpty()) {
         if (trigger) {
            Log_Info("Start cdrserver");
            UserFuseGroup(true);
            String uemConfigFile = null;
            if (this.uemConfig != null) {
               uemConfigFile = this.uemConfig.getUEMConfigFile();
            }
            List<String> params = new ArrayList<String>();

            if (uemConfigFile != null) {
               params.add("-c");
               params.add(uemConfigFile);
            }

            String platform = config.getPlatform();
            String osVersionMajor = config.getOsVersionMajor();
            if (session != null && session.userName != null) {
               params.add("-u"); params.add(session.userName);
            }
            // "-d" is passed except on RHEL/CentOS 6.
            if (!((platform.equals("RHEL") || platform.equals("CentOS")) && osVersionMajor.equals("6"))) {
               params.add("-d");
            }
            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name,
                  scriptStartCDR, params, desktopEnvs /*env*/, false /*environment*/);
         } else {
            Log_Info("Stop cdrserver script");
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId,
                  name, scriptStartCDR);
            UserFuseGroup(false);
         }
      } else {
         Log_Warn("No CDR startup script configured");
      }
   }

   /**
    * Maps the client keyboard to a layout name for Windows and Linux clients only. The layout code
    * is parsed as hexadecimal; for example, "409" becomes the key 1033. If that finds nothing, the
    * language code is looked up in the language map. It returns null when sync is off, the client
    * is unsupported or neither lookup succeeds.
    */
   private String getKeyboarLayout()
   {
      String keyboardLayout = null;
      String keyboardLayoutCode = null;
      String keyboardLanguageCode = null;

      if(!config.isKeyboardLayoutSyncEnable()) {
         Log_Debug("Keyboard layout redirection is disabled.");
         return null;
      }

      if(clientInfo == null) {
         Log_Debug("ClientInfo is null, skip keyboardlayout redirection.");
         return null;
      }

      if(!StringUtils.equalsIgnoreCase("Windows", clientInfo.get("Type"))
            && !StringUtils.equalsIgnoreCase("Linux", clientInfo.get("Type"))){
         Log_Debug("Client OS type is not supported for keyboard layout sync.");
         return null;
      }

      keyboardLayoutCode = clientInfo.get("Keyboard.Layout");
      keyboardLanguageCode = clientInfo.get("Keyboard.Language");
      if (!StringUtils.isEmpty(keyboardLayoutCode)) {
         Map<Long, String> kbm = config.GetKeyboardLayoutMapping();
         if(kbm != null){
            try {
               // A code that is not valid hexadecimal throws here; the error is logged and the
               // language fallback below is tried.
               keyboardLayout = kbm.get(Long.valueOf(keyboardLayoutCode, 16));
            } catch(Exception e) {
               Log_Error("Failed to get keyboard layout from the keyboard layout code " + keyboardLayoutCode +
                     ", error: " + Utils.printExceptionStack(e));
            }
            if(!StringUtils.isEmpty(keyboardLayout)) {
               Log_Debug("Current keyboard layout is " + keyboardLayout);
               return keyboardLayout;
            }
            Log_Warn("Failed to get keyboard layout from the keyboard layout code " + keyboardLayoutCode);
         } else {
            Log_Warn("keyboard layout map is null.");
         }
      }
      if(StringUtils.isEmpty(keyboardLayout) && !StringUtils.isEmpty(keyboardLanguageCode)) {
         Map<String, String> kbm = config.GetKeyboardLanguageMapping();
         if(kbm != null) {
            keyboardLayout = kbm.get(keyboardLanguageCode);
            if(!StringUtils.isEmpty(keyboardLayout)) {
               Log_Debug("Current keyboard layout is " + keyboardLayout);
               return keyboardLayout;
            }
            Log_Warn("Failed to get keyboard layout from the keyboard language code " + keyboardLanguageCode);
         } else {
            Log_Warn("keyboard language map is null.");
         }
      }
      return keyboardLayout;
   }

   /**
    * Skipped unless the clipboard is installed and enabled for this desktop. The server always
    * gets -c with the fixed config path, plus -u with the policy file when one exists. Unlike the
    * other helpers, it is started with the environment flag set to true.
    */
   private void controlClipboard(long connectionId, boolean trigger) {
      String name = "mksvchanserver";
      String scriptStartClipboard = config.getScriptStartClipboard();

      if (!config.isClipboardInstalled()) {
         Log_Debug("Clipboard feature is not installed.");
         return;
      }

      if (!config.isClipboardEnable(desktopId)) {
         Log_Debug("Clipboard feature is not enabled.");
         return;
      }

      if (StringUtils.isEmpty(scriptStartClipboard)) {
         Log_Warn("No clipboard script configured");
         return;
      }

      if (trigger) {
         Log_Info("Start clipboard server");
         String uemConfigFile = null;
         if (this.uemConfig != null) {
            uemConfigFile = this.uemConfig.getUEMConfigFile();
            Log_Info("Get DEM config for clipboard, desktop: " + desktopId);
         }

         List<String> params = new ArrayList<String>();
         params.add("-c");
         params.add("/etc/vmware/config");
         if (uemConfigFile != null) {
            params.add("-u");
            params.add(uemConfigFile);
         }

         DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name,
                                scriptStartClipboard, params, desktopEnvs /*env*/, true /*environment*/);
      } else {
         Log_Info("Stop clipboard script");
         DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId,
                                name, scriptStartClipboard);
      }
   }

   private void controlCollabUI(long connectionId, boolean trigger) {
      String name = "CollabUI";
      String collabUIPath = config.getCollabUIPath();

      // CollabUI runs only when collaboration exists and the broker allowed it for this session.
      if (this.collabHandler == null || !this.collabHandler.getAllowCollaboration()) {
         if (this.collabHandler != null) {
            Log_Debug("Collaboration is disabled by Broker");
         }
         return;
      }

      if ((collabUIPath != null) && !collabUIPath.isEmpty()) {
         if (trigger) {
            List<String> params = new ArrayList<String>();
            params.add("-i");
            params.add(Long.toString(desktopId));
            Log_Info("Start collaboration UI: " + collabUIPath +
                     " for user: " + session.getUsername() + " sessionId: " + session.getSessionID());
            // The UI gets the desktop id with -i and the IPC token, which IpcConnectionMgr expects
            // from this desktop's clients.
            DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, name, collabUIPath, params, true, connectionId, ipcToken);
         } else {
            Log_Info("Stop collaboration UI script");
            if (this.collabHandler != null) {
               this.collabHandler.endCollaboration();
            }
            DesktopControllerIPCHandler.sendStopProcessRequest(desktopId, name, collabUIPath, connectionId);
         }
      } else {
         Log_Warn("No collaboration UI script configured");
      }
   }

   /**
    * Builds the per-desktop policy: for USB, CDR and screen-capture blocking, the DEM value wins
    * and the local config is the fallback. The clipboard direction and the watermark settings are
    * set only when DEM defines them. It returns false when no DEM adapter exists or the file
    * cannot be stored.
    */
   private boolean createUEMConfig() {
      if (this.config.getUEMEnable()) {
         this.uemConfig = new UEMNonPersistentConfig(desktopId);

         UEMBlastAdapter uemAdapter = this.config.getUemAdapter(desktopId);
         if (uemAdapter == null) {
           Log_Error("Failed to get DEM adapter for desktop " + desktopId);
           return false;
         }

         Boolean usbEnable = uemAdapter.getUSBEnable();
         if (usbEnable == null) {
            Log_Debug("The DEM USB policy is empty");
            this.uemConfig.setUSBEnable(this.config.isUSBLocalEnable());
         } else {
            this.uemConfig.setUSBEnable(usbEnable);
         }

         Boolean cdrEnable = uemAdapter.getCDREnable();
         if (cdrEnable == null) {
            Log_Debug("The DEM CDR policy is empty");
            this.uemConfig.setCDREnable(this.config.isCDRLocalEnable());
         } else {
            Log_Debug("The CDR is " + (cdrEnable ? "enabled" : "disabled") +
               " by DEM policy");

            this.uemConfig.setCDREnable(cdrEnable);

            // CDR permissions are copied only when DEM enables CDR.
            if (cdrEnable) {
               this.uemConfig.setCDRPermission(uemAdapter.getCDRPermission());
            }
         }

         Boolean clipboardEnable = uemAdapter.getClipboardEnable();
         if (clipboardEnable == null) {
            Log_Debug("The DEM Clipboard policy is empty");
         } else {
            Log_Debug("The Clipboard is " + (clipboardEnable ? "enabled" : "disabled") +
               " by DEM policy");

            this.uemConfig.setClipboardDirection(uemAdapter.getClipboardDirection());

         }

         Boolean watermarkEnable = uemAdapter.getWatermarkEnable();
         if (watermarkEnable == null) {
            Log_Debug("The DEM watermark policy is empty");
         } else {
            Log_Debug("The watermark is " + (watermarkEnable ? "enabled" : "disabled") + " by DEM policy");

            this.uemConfig.setWatermarkEnable(watermarkEnable);

            // Each watermark attribute is copied only when DEM gives a non-empty value, so the
            // rest keep the config object's own values.
            if (watermarkEnable) {
                String imageLayout = uemAdapter.getWatermarkImageLayout();
                if (!StringUtils.isEmpty(imageLayout)) {
                  Log_Debug("The watermark image layout is " + imageLayout);
                  this.uemConfig.setWatermarkImageLayout(imageLayout);
                }

                String textRotation = uemAdapter.getWatermarkTextRotation();
                if (!StringUtils.isEmpty(textRotation)) {
                  Log_Debug("The watermark text rotation is " + textRotation);
                  this.uemConfig.setWatermarkTextRotation(textRotation);
                }

                String opacity = uemAdapter.getWatermarkOpacity();
                if (!StringUtils.isEmpty(opacity)) {
                  Log_Debug("The watermark opacity is " + opacity);
                  this.uemConfig.setWatermarkOpacity(opacity);
                }

                String margin = uemAdapter.getWatermarkMargin();
                if (!StringUtils.isEmpty(margin)) {
                  Log_Debug("The watermark margin is " + margin);
                  this.uemConfig.setWatermarkMargin(margin);
                }

                String text = uemAdapter.getWatermarkText();
                if (!StringUtils.isEmpty(text)) {
                  Log_Debug("The watermark template text is " + text);
                  this.uemConfig.setWatermarkText(text);
                }

                String fontName = uemAdapter.getWatermarkFontName();
                if (!StringUtils.isEmpty(fontName)) {
                   Log_Debug("The watermark font name is " + fontName);
                   this.uemConfig.setWatermarkFontName(fontName);
                }

                String fontSize = uemAdapter.getWatermarkFontSize();
                if (!StringUtils.isEmpty(fontSize)) {
                   Log_Debug("The watermark font size is " + fontSize);
                   this.uemConfig.setWatermarkFontSize(fontSize);
                }
            }
         }

         Boolean blockScreenCaptureEnable = uemAdapter.getBlockScreenCaptureEnable();
         if (blockScreenCaptureEnable == null) {
            Log_Debug("The DEM BlockScreenCapture policy is empty");
            this.uemConfig.setBlockScreenCaptureEnable(this.config.isBlockScreenCaptureLocalEnable());
         } else {
            Log_Debug("The BlockScreenCapture is " + (blockScreenCaptureEnable ? "enabled" : "disabled") +
               " by DEM policy");

            this.uemConfig.setBlockScreenCaptureEnable(blockScreenCaptureEnable);
         }

         if (!this.uemConfig.store()) {
            Log_Error("Save the non persistent config file failed");
            return false;
         }
      }

      return true;
   }

   /**
    * Does nothing when the policy feature is off or no config exists; otherwise it cleans and
    * drops the config.
    */
   private void cleanUEMConfig() {
      if (this.config.getUEMEnable()) {
         if (this.uemConfig != null) {
            this.uemConfig.clean();
            this.uemConfig = null;
         }
      }
   }

   /**
    * Runs the fuse-group script with "-a Add" or "-a Remove" for the session user. runScript gets
    * the session's script id and a limit of 5000; failures are only logged.
    */
   private void UserFuseGroup(boolean add) {
      if (session == null || session.getUsername() == null) {
         Log_Error("Failed to" + (add ? " add" : " remove") + " user " +
            (session == null ? null : session.getUsername()) +
            (add ? " to" : " from") + " fuse group.");
         return;
      }

      List<String> params = new ArrayList<String>();
      params.add("/usr/lib/vmware/viewagent/bin/FuseGroup.sh");
      params.add("-u");
      params.add(session.getUsername());
      if (add) {
         params.add("-a");
         params.add("Add");
      } else {
         params.add("-a");
         params.add("Remove");
      }

      try {
         String id = getScriptId(session);
         LinuxUtilities.runScript(params, id, true, 5000);
         Log_Info((add ? "Add ": "Remove ") + "user " + session.getUsername() +
            (add ? " to" : " from") + " fuse group");
      } catch (Exception e) {
         Log_Error("Failed to run script: " + e.getMessage());
      }
   }

   private String
      getScriptId(
         Session session)
   {
      // The session's NDC context is used as the id, falling back to the session id when the
      // context is empty, as it is for console sessions.
      String id = session.context;

      if (StringUtils.isEmpty(id)) {
         id = session.getSessionID();
      }

      return id;
   }

   private void startOutProcFeatures(long connectionId) {
      // Helpers that need a logged-in user start only in LOGGED; rdeSvc, the clipboard and USB
      // start for every connection.
      if (desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
         controlCDRServer(connectionId, true);
         controlCollabUI(connectionId, true);
         controlPrintServer(connectionId, true, false);
      }

      controlRdeServer(connectionId, true);
      controlClipboard(connectionId, true);
      controlUsbRedir(connectionId, true);
   }

   /**
    * Every helper is stopped for the connection, whatever the login state. The print server stop
    * is explicitly requested.
    */
   private void stopOutProcFeatures(long connectionId) {
      controlRdeServer(connectionId, false);
      controlCDRServer(connectionId, false);
      controlCollabUI(connectionId, false);
      controlClipboard(connectionId, false);
      controlUsbRedir(connectionId, false);
      controlPrintServer(connectionId, false, true);
   }

   /**
    * The script gets an optional -k layout and -r to refresh, and runs through the daemon on the
    * given connection with the desktop environment.
    */
   private void runPostBlastConnectionScript(long connectionId, boolean refresh) {
      String scriptPostConnection = config.getScriptPostConnection();

      if (StringUtils.isEmpty(scriptPostConnection)) {
         Log_Warn("No post connection script configured");
         return;
      }

      Log_Info("Start to run post connection script.");
      List<String> params = new ArrayList<String>();
      String keyboardLayout = getKeyboarLayout();
      if (!StringUtils.isEmpty(keyboardLayout)) {
         params.add("-k");
         params.add(keyboardLayout);
      }

      if (refresh) {
         params.add("-r");
      }

      DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId,
            "PostConnection", scriptPostConnection, params, desktopEnvs, false /* environment */);
   }

   /**
    * Runs the script synchronously with -d, -a and -s CONNECTED or DISCONNECTED, with the desktop
    * environment merged in. It waits up to 10 seconds; a timeout kills the process and leaves the
    * exit code at 1, so the result is false. It returns true only for exit code 0.
    */
   private boolean runConsoleModeScript(boolean isConnected) {
      String scriptConsoleMode = config.getScriptConsoleMode();

      if (StringUtils.isEmpty(scriptConsoleMode)) {
         Log_Warn("No console mode script configured");
         return false;
      }

      log.info("Start to run console mode script: {}, connected: {}",
            new Object[]{scriptConsoleMode, isConnected});

      int exitCode = 1;
      long timeout = 10;
      LinuxUtilities.StreamLogger sl = null;

      try {
         List<String> params = new ArrayList<String>();
         params.add(scriptConsoleMode);
         params.add("-d");
         params.add(xdisplay);
         params.add("-a");
         params.add(xauthority);
         params.add("-s");
         params.add((isConnected ? "CONNECTED" : "DISCONNECTED"));

         ProcessBuilder pb = new ProcessBuilder(params);
         pb.redirectErrorStream(true);
         if (desktopEnvs != null && !desktopEnvs.isEmpty()) {
            Map<String, String> envs = pb.environment();
            desktopEnvs.forEach((k, v) -> {
               envs.put(k, v);
            });
         }

         Process process = pb.start();
         sl = new LinuxUtilities.StreamLogger(String.valueOf(desktopId), process.getInputStream());
         sl.start();

         if (process.waitFor(timeout, TimeUnit.SECONDS)) {
            exitCode = process.exitValue();

            if (log.isDebugEnabled()) {
               log.debug("Finished console mode script: {}, connected: {}, exit={}",
                     new Object[]{scriptConsoleMode, isConnected, exitCode});
            }
         } else {
            process.destroyForcibly();
            log.error("Timed out executing console script.");
         }
      } catch (Exception e) {
         log.error("Failed to run script " + scriptConsoleMode + " for desktop " +
               desktopId + ": " + e.getMessage());
         return false;

      } finally {
         if(sl != null){
            sl.stop();
         }
      }

      return (exitCode == 0);
   }

   /**
    * Runs the same way as runConsoleModeScript: SAVE before a console-mode start session, and LOAD
    * after the primary connection drops.
    */
   private boolean runAutorandrScript(boolean isSave) {
      String scriptRunAutorandr = config.getScriptRunAutorandr();

      if (StringUtils.isEmpty(scriptRunAutorandr)) {
         Log_Warn("No RunAutorandr script configured");
         return false;
      }

      log.info("Start to execute RunAutorandr script: {}, isSave: {}",
            new Object[]{scriptRunAutorandr, isSave});

      int exitCode = 1;
      long timeout = 10;
      LinuxUtilities.StreamLogger sl = null;

      try {
         List<String> params = new ArrayList<String>();
         params.add(scriptRunAutorandr);
         params.add("-d");
         params.add(xdisplay);
         params.add("-a");
         params.add(xauthority);
         params.add("-s");
         params.add((isSave ? "SAVE" : "LOAD"));

         ProcessBuilder pb = new ProcessBuilder(params);
         pb.redirectErrorStream(true);
         if (desktopEnvs != null && !desktopEnvs.isEmpty()) {
            Map<String, String> envs = pb.environment();
            desktopEnvs.forEach((k, v) -> {
               envs.put(k, v);
            });
         }

         Process process = pb.start();
         sl = new LinuxUtilities.StreamLogger(String.valueOf(desktopId), process.getInputStream());
         sl.start();

         if (process.waitFor(timeout, TimeUnit.SECONDS)) {
            exitCode = process.exitValue();

            if (log.isDebugEnabled()) {
               log.debug("Finished executing RunAutorandr script: {}, isSave: {}, exit={}",
                     new Object[]{scriptRunAutorandr, isSave, exitCode});
            }
         } else {
            process.destroyForcibly();
            log.error("Timed out executing RunAutorandr script.");
         }
      } catch (Exception e) {
         log.error("Failed to run script " + scriptRunAutorandr + " for desktop " +
               desktopId + ": " + e.getMessage());
         return false;

      } finally {
         if(sl != null){
            sl.stop();
         }
      }

      return (exitCode == 0);
   }

   /**
    * Starts the application through the controller on the given connection and records the appId
    * in the session history. Arguments are split on single spaces with blank pieces dropped; for
    * example, "a  b" gives ["a", "b"]. The process name is the text after the last '/'; for
    * example, "/usr/bin/app" gives "app".
    */
   private void launchApplication(String appId, String appExec, String appParam, long connectionId) {
      List<String> params = new ArrayList<String>();

      if (StringUtils.isEmpty(appExec)) {
         Log_Warn("No application to be launched");
         return;
      }

      Log_Debug("Start application script: appId: " + appId +
            ", exec: " + appExec + ", param: " + appParam);

      session.addAppIdToHistory(appId);

      if (appParam != null) {
         String[] paramArray = appParam.split(" ");
         for (int i = 0; i < paramArray.length; i++) {
            if (!paramArray[i].trim().isEmpty()){
               params.add(paramArray[i]);
            }
         }
      }

      String programName = appExec.substring(appExec.lastIndexOf("/") + 1);

      DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, programName, appExec,
            params, true, connectionId);
   }

   /**
    * USB redirection requires singleton mode, the feature installed, the server allowed by the
    * config and, when policies exist, allowUSB set.
    */
   private boolean isUsbEnabledForSession() {
      if (!isSingletonMode()) {
         Log_Debug("The usb feature is disable in multi-session mode.");
         return false;
      }

      if (!config.isUsbInst()) {
         Log_Debug("The usb feature isn't installed");
         return false;
      }

      if (!config.canLaunchUSBServer()) {
         Log_Debug("The usb feature is disbale by customer");
         return false;
      }

      if (this.policies != null) {
         String isUsbAllowed = this.policies.get("allowUSB");
         // Boolean.parseBoolean is true only for "true" in any case, so a missing or differently
         // spelled allowUSB disables USB.
         if (!Boolean.parseBoolean(isUsbAllowed)) {
            Log_Debug("The usb feature is disable by broker");
            return false;
         }
      }

      return true;
   }

   /**
    * Checks the USB rules on both start and stop, then starts the server with -u and the policy
    * file when one exists, or stops it.
    */
   private void controlUsbRedir(long connectionId, boolean trigger) {
      if (!isUsbEnabledForSession()) {
         return;
      }

      String name = "UsbServer";
      String scriptStartUsbRedir = config.getScriptStartUsbRedir();

      if ((scriptStartUsbRedir != null) && !scriptStartUsbRedir.isEmpty()) {
         if (trigger) {
            Log_Info("Start UsbRedirection server");
            String uemConfigFile = null;
            if (this.uemConfig != null) {
               uemConfigFile = this.uemConfig.getUEMConfigFile();
               Log_Info("Get DEM config for USB, desktop: " + desktopId);
            }

            List<String> params = new ArrayList<String>();
            if (uemConfigFile != null) {
               params.add("-u");
               params.add(uemConfigFile);
            }

            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name,
                  scriptStartUsbRedir, params, desktopEnvs /*env*/, false /*environment*/);
         } else {
            Log_Info("Stop UsbRedirection server");
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId,
                  name, scriptStartUsbRedir);
         }
      } else {
         Log_Warn("No UsbRedirection script configured");
      }
   }

   /**
    * Each start method keeps an existing timer and logs an error, so a timer is never armed twice.
    * The stop methods cancel and clear the field, so a later start can arm it again.
    */
   protected void startPrepareDesktopTimer(int timeoutSec) {
      if (prepareDesktopTimer != null) {
         Log_Error("Prepare desktop timer is already active.");
         return;
      }

      prepareDesktopTimer = new DesktopTimer(this, DesktopTimer.Mode.PREPARE_DESKTOP,
                                             desktopId, sharedSessionTimer, timeoutSec);
   }

   public synchronized void stopPrepareDesktopTimer() {
      if (prepareDesktopTimer != null) {
         prepareDesktopTimer.cancelTimer();
         prepareDesktopTimer = null;
      }
   }

   protected void startDestroyDesktopTimer(int timeoutSec) {
      if (destroyDesktopTimer != null) {
         Log_Error("Destroy desktop timer is already active.");
         return;
      }

      destroyDesktopTimer = new DesktopTimer(this, DesktopTimer.Mode.DESTROY_DESKTOP,
                                             desktopId, sharedSessionTimer, timeoutSec);
   }

   public synchronized void stopDestroyDesktopTimer() {
      if (destroyDesktopTimer != null) {
         destroyDesktopTimer.cancelTimer();
         destroyDesktopTimer = null;
      }
   }

   protected void startLockDesktopTimer(int timeoutSec) {
      if (lockDesktopTimer != null) {
         Log_Error("lock desktop timer is already active.");
         return;
      }

      lockDesktopTimer = new DesktopTimer(this, DesktopTimer.Mode.LOCK_DESKTOP,
                                          desktopId, sharedSessionTimer, timeoutSec);
   }

   public synchronized void stopLockDesktopTimer() {
      if (lockDesktopTimer != null) {
         lockDesktopTimer.cancelTimer();
         lockDesktopTimer = null;
      }
   }

   protected void startPreLaunchSessionTimer(int timeoutSec) {
      if (this.prelaunchTimer != null) {
         Log_Error("PrelaunchSessionTimer is already active.");
         return;
      }

      // The timeout is given in seconds and converted to milliseconds; for example, 300 becomes
      // 300000.
      this.prelaunchTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.PRELAUNCH_SESSION,
                                      String.valueOf(desktopId), this.sharedSessionTimer,
                                      timeoutSec * 1000 /* milli sec*/, true /* customConfigTimeout */);
   }

   public synchronized void stopPreLaunchSessionTimer() {
      if (this.prelaunchTimer != null) {
         this.prelaunchTimer.cancelTimer();
         this.prelaunchTimer = null;
      }
   }

   //Timer to log off or disconnect an empty session.
   public void startEmptySessionTimer(int timeoutSec) {
      // The timer is keyed by the session user name, so a session must exist when this is called.
      if (this.emptySessionTimer != null) {
         Log_Error("EmptySessionTimer is already active.");
         return;
      }

      this.emptySessionTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.EMPTY_SESSION,
                                          this.session.getUsername(), this.sharedSessionTimer,
                                          timeoutSec* 1000 /* milli sec*/, true /* customConfigTimeout */);
   }

   public synchronized void stopEmptySessionTimer() {
      if (this.emptySessionTimer != null) {
         this.emptySessionTimer.cancelTimer();
         this.emptySessionTimer = null;
      }
   }

   //Timer to log off the desktop after the session is disconnected.
   protected void startLogoffSessionTimer(int timeoutMin) {
      if (this.logoffTimer != null) {
         Log_Error("logoffTimer is already active.");
         return;
      }

      // The timeout is in minutes and is passed to SessionTimer unchanged.
      this.logoffTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.LOGOFF_SESSION,
                                          this.session.getUsername(), this.sharedSessionTimer, timeoutMin);
   }

   public synchronized void stopLogoffSessionTimer() {
      if (this.logoffTimer != null) {
         this.logoffTimer.cancelTimer();
         this.logoffTimer = null;
      }
   }

   //Timer for the client to connect a pending session.
   protected synchronized void startPendingSessionTimer() {
      if (this.pendingSessionTimer != null) {
         Log_Error("PendingSessionTimer is already active.");
         return;
      }

      // The length comes from the custom pending-session timeout in the config.
      int customePendingSessionTimeout = config.getCustomPendingSessionTimeout();
      this.pendingSessionTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.PENDING_SESSION,
                                                  this.session.getUsername(), this.sharedSessionTimer,
                                                  customePendingSessionTimeout);
   }

   public synchronized void stopPendingSessionTimer() {
      if (this.pendingSessionTimer != null) {
         this.pendingSessionTimer.cancelTimer();
         this.pendingSessionTimer = null;
      }
   }

   protected void startActiveSessionTimer(long sessionTtl) {
      Log_Debug("Start session ttl timer with timeout:" + sessionTtl);

      if (ttlTimer != null) {
         Log_Error("TTL timer is already active.");
         return;
      }

      // Only a positive TTL arms the timer.
      if (sessionTtl > 0) {
         this.ttlTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.ACTIVE_SESSION,
                                                  this.session.getUsername(), this.sharedSessionTimer,
                                                  sessionTtl, true);
      }
   }

   public synchronized void stopActiveSessionTimer() {
      if (this.ttlTimer != null) {
         this.ttlTimer.cancelTimer();
         this.ttlTimer = null;
      }
   }

   protected synchronized void startLockAckTimer(){
      if(lockAcknowledgeTimer != null){
         Log_Error("lockAcknowledgeTimer is already active.");
         return;
      }

      lockAcknowledgeTimer = new LockAcknowledgeTimer(this, sharedSessionTimer, desktopId,
            LOCK_ACKNOWLEDGE_TIMEOUT, LOCK_ACKNOWLEDGE_RETRIES);
   }

   /**
    * Returns whether a timer was running, which CancelLockAcknowledgeTimer passes back to
    * LockAcknowledgeTimer.
    */
   public synchronized boolean stopLockAckTimer(){
      if (lockAcknowledgeTimer != null) {
         lockAcknowledgeTimer.cancelTimer();
         lockAcknowledgeTimer = null;
         return true;
      }

      return false;
   }

   public int getTcpPort() {
      return this.tcpPort;
   }

   public int getUdpPort() {
      return this.udpPort;
   }

   /**
    * Only in singleton mode, with known client info, is the client info written as "key: value"
    * lines to a fixed file. FileWriter truncates the file, so each connection replaces the
    * previous contents.
    */
   private void createEnvironmentFile() {

      if(!isSingletonMode() || clientInfo == null){
         return;
      }

      Map<String, String> cliInfo = this.clientInfo;
      StringBuffer sb = new StringBuffer();
      Iterator<Map.Entry<String, String>> itor = cliInfo.entrySet().iterator();
      while (itor.hasNext())
      {
         Map.Entry<String, String> entry = itor.next();
         String key = entry.getKey().toString();
         String value = (entry.getValue() == null) ? "null" : entry.getValue().toString();
         sb.append(key + ": " + value + "\n");
      }

      try {
         File file = new File("/var/log/vmware/Environment.txt");
         file.createNewFile();
         FileWriter writer = new FileWriter(file);

         writer.write("Client info: \n" + sb);
         writer.flush();
         writer.close();
      } catch (Exception e) {
         Log_Error("Failed to write to file Environment.txt" + e.getMessage());
      }
   }

   /**
    * Removes any existing file or directory at the per-display path and recreates it, owned by the
    * user and the vmwblast group with mode rwxr-x---. It returns false on any failure.
    */
   private boolean createUserRuntimeDir(String userName) {
      String dirname = "/var/vmware/vmw_desktop/vmw_" + xdisplay.substring(1);

      try {
         File olddir = new File(dirname);
         if (olddir.exists()) {
            if (olddir.isDirectory()) {
               Utils.deleteDirectory(olddir);
            } else {
               olddir.delete();
            }
         }

         File newdir = new File(dirname);
         if (!newdir.mkdir()) {
            Log_Error("Failed to create " + dirname);
            return false;
         }

         Path dirpath = newdir.toPath();
         Utils.setOwnerForFile(dirpath, userName, "vmwblast");
         Files.setPosixFilePermissions(dirpath, PosixFilePermissions.fromString("rwxr-x---"));

         return true;
      } catch (Exception e) {
         Log_Error("Failed to create " + dirname + ", error: " + Utils.printExceptionStack(e));
         return false;
      }
   }

   /**
    * Deleting a file that does not exist just returns false from File.delete; only exceptions are
    * logged.
    */
   private void deleteScreenLockStatusFile() {
      try {
        File file = new File(screenLockStatusFile + xdisplay);
        file.delete();
      } catch (Exception e) {
        Log_Error("Failed to delete file " + screenLockStatusFile + xdisplay + " " + e.getMessage());
      }
   }

   private String getDpiSyncInfoFile() {
      return desktopInfoFilePath + "vmw_dpisync." +
             xdisplay.substring(1);
   }

   private void deleteDpiSyncInfoFile() {
      if(StringUtils.isEmpty(xdisplay)) {
         return;
      }

      String filename = this.getDpiSyncInfoFile();

      try {
         File file = new File(filename);
         file.delete();
      } catch (Exception e) {
         Log_Error("Failed to delete file " + filename + ", " + e.getMessage());
      }
   }

   private String getWatermarkInfoFile() {
      return desktopInfoFilePath + "vmw_watermark." +
             xdisplay.substring(1);
   }

   private void deleteWatermarkInfoFile() {
      if(StringUtils.isEmpty(xdisplay)) {
         return;
      }

      String filename = this.getWatermarkInfoFile();

      try {
         File file = new File(filename);
         file.delete();
      } catch (Exception e) {
         Log_Error("Failed to delete file " + filename + ", " + e.getMessage());
      }
   }

   private void deleteEnvironmentFile() {
      if (!isSingletonMode()) {
         return;
      }

      try {
         File file = new File("/var/log/vmware/Environment.txt");
         file.delete();
      } catch (Exception e) {
         Log_Error("Failed to delete file Environment.txt" + e.getMessage());
      }
   }

   /**
    * The certificate entry exists only when SSO and TrueSSO are installed and enabled, so only
    * then is it removed.
    */
   private void cleanSSOEntry() {
      if (config.isSsoInstalled() && config.isEnableSSO()
            && config.isTrueSsoInstalled()) {
         CertLogonUtils certLogonUtils = CertLogonUtils.getInstance();
         certLogonUtils.removeCertStructByDesktopId(desktopId);
      }
   }

   /**
    * An empty timeout of 0 does nothing. -1 acts at once, or after the configured delay in
    * seconds. Any other value is minutes converted to seconds; for example, 5 gives 300. A
    * non-empty session stops the timer.
    */
   private void handleEmptySession(boolean isEmpty) {
      if (!isEmpty) {
         stopEmptySessionTimer();
         return;
      }

      if (config.getEmptySessionTimeout() == 0) {
         Log_Debug("Do nothing on empty session per Broker settings");
         return;
      }

      // Log off immediately
      if (config.getEmptySessionTimeout() == -1) {
         Log_Debug((config.getEmptySessionLogoff() ? "Logoff" : "Disconnect") +
            " empty desktop " + desktopId + " immediately per Broker settings");

         if (config.getEmptySessionDelay() > 0) {
            Log_Debug("Start empty session timer with delayed second(s): " + config.getEmptySessionDelay());
            startEmptySessionTimer(config.getEmptySessionDelay());

         } else if (config.getEmptySessionLogoff()) {
            doLogoutDesktop(0, false);

         } else {
            doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED);
         }
      } else {
         startEmptySessionTimer(config.getEmptySessionTimeout() * 60);
      }
   }

   /**
    * Marks the screen UNLOCKING and starts one PAM unlock tied to the current primary connection.
    * If a thread is still alive, that thread is interrupted and false is returned, without
    * starting a new one.
    */
   private synchronized boolean startAsyncUnlockThread() {
      try {
         if (asyncUnlockThread == null || !asyncUnlockThread.isAlive()) {
            screenLockStatus.set(ScreenLockStatus.SCREEN_UNLOCKING);

            asyncUnlockThread = new AsyncUnlockThread(this, primaryBlastConnectionId,
                  PAM_AUTH_TIMEOUT_SECS);

            asyncUnlockThread.start();

            return true;
         }

         log.warn("There is already an exist async unlock thread for desktop " + desktopId);
         asyncUnlockThread.interrupt();

      } catch (Exception e) {
         log.error("Faield to start async unlock thread: " + Utils.printExceptionStack(e));
      }

      return false;
   }

   /**
    * A synchronous stop waits up to 60 seconds for the thread and then drops it. A non-synchronous
    * stop keeps the reference, so startAsyncUnlockThread can still check whether the thread is
    * alive.
    */
   private void stopAsyncUnlockThread(boolean sync) {
      if (asyncUnlockThread != null) {
         try {
            asyncUnlockThread.stopAuth();

            if (asyncUnlockThread.isAlive()) {
               asyncUnlockThread.interrupt();
            }

            if (sync) {
               asyncUnlockThread.join(60*1000);
               asyncUnlockThread = null;
            }
         } catch (Exception e) {
            log.error("Failed to stop async unlock thread, " + Utils.printExceptionStack(e));
         }
      }
   }

   /**
    * Runs PAM authentication for the session off the queue thread. The screen is unlocked only if
    * the desktop is still logged in, still unlocking and still on the same primary connection when
    * authentication returns.
    */
   class AsyncUnlockThread extends Thread {
      private DesktopHandler desktopHandler;
      private long connectionId;
      private long timeoutSec;
      private PamAuthNative pamAuth;

      public AsyncUnlockThread(DesktopHandler handler, long connectionId, long timeoutSec) {
         this.desktopHandler = handler;
         this.connectionId = connectionId;
         this.timeoutSec = timeoutSec;
      }

      /**
       * Stops the native authentication if it has started; before that there is nothing to stop.
       */
      public void stopAuth() {
         if (pamAuth != null) {
            pamAuth.stop();
         }
      }

      @Override
      public void run() {
         if (desktopHandler == null) {
            return;
         }

         if (desktopHandler.getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED) {
            Session session = desktopHandler.getCurrentSession();
            ScreenLockStatus lockStatus = desktopHandler.screenLockStatus.get();

            if (lockStatus == ScreenLockStatus.SCREEN_UNLOCKING && session != null) {
               long desktopId = desktopHandler.getDesktopId();
               SsoHandler ssoHandler = SsoHandler.GetInstance();

               pamAuth = new PamAuthNative(desktopHandler.getDesktopId());
               try {
                  if (ssoHandler.pamAuthenticate(desktopId, session, timeoutSec, pamAuth)) {
                     // The state is checked again under the handler's monitor, because a lock,
                     // logout or new connection may have happened while authentication was
                     // blocking.
                     synchronized (desktopHandler) {
                        if ((desktopHandler.getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED) &&
                            (desktopHandler.screenLockStatus.get() == ScreenLockStatus.SCREEN_UNLOCKING) &&
                            (connectionId == desktopHandler.getPrimaryConnectionId())) {
                           desktopHandler.lockScreen(false);
                        }
                     }
                  }
               } catch (Exception e) {
                  log.error("Failed to unlock for desktop "  + desktopId +
                        ": " + Utils.printExceptionStack(e));
               }
            } else {
               log.debug("Desktop " + desktopHandler.getDesktopId() +
                         " isn't in unlocking status, AsyncUnlockThread skip to lock");
            }

            // The SSO certificate entry is removed only if the connection this thread served is
            // still the primary one.
            if (connectionId == desktopHandler.getPrimaryConnectionId()) {
               // clean up the SSO entry
               desktopHandler.cleanSSOEntry();
            }
         }
      }
   }
}

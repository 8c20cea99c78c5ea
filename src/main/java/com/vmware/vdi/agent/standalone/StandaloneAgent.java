/*
 * Runs a Linux desktop agent. It either registers the machine with a broker and exits, or it
 * starts and serves broker requests over JMS or MQTT. main parses the arguments, then loops: it
 * creates an instance, loads its config and calls start until one attempt succeeds. start brings
 * up certificates, JMS, the desktop manager, monitors, the IPC server and helper processes, and
 * stop tears them down. processRequest gates incoming requests on startDone and routes each type
 * to a local handler or the DesktopManager. The send methods pick MQTT or JMS from the transport
 * field, and static fields share the instance, addresses and thumbprints with other classes.
 */
package com.vmware.vdi.agent.standalone;

import com.vmware.vdi.agent.common.AgentResponseCodes;
import com.vmware.vdi.agent.common.AsyncSessionNotifier;
import com.vmware.vdi.agent.common.BlastProtocolToken;
import com.vmware.vdi.agent.common.DesktopControlNotificationType;
import com.vmware.vdi.agent.common.JMSHandler;
import com.vmware.vdi.agent.common.Machine;
import com.vmware.vdi.agent.common.Protocol;
import com.vmware.vdi.agent.common.Session;
import com.vmware.vdi.agent.common.SessionType;
import com.vmware.vdi.agent.common.ShadowSession;
import com.vmware.vdi.agent.common.message.AgentEventFactory;
import com.vmware.vdi.agent.common.message.AgentMessageFactory;
import com.vmware.vdi.agent.common.message.AgentMqttMessageFactory;
import com.vmware.vdi.agent.common.message.BrokerAgentRequest;
import com.vmware.vdi.agent.common.message.CommonLBSettings;
import com.vmware.vdi.agent.common.message.ConfigureSessionRequest;
import com.vmware.vdi.agent.common.message.DisableRequest;
import com.vmware.vdi.agent.common.message.DisconnectSessionRequest;
import com.vmware.vdi.agent.common.message.EnableRequest;
import com.vmware.vdi.agent.common.message.GetAgentLogLevelRequest;
import com.vmware.vdi.agent.common.message.GetIconsForFileRequest;
import com.vmware.vdi.agent.common.message.GetIconsRequest;
import com.vmware.vdi.agent.common.message.HelpdeskRequest;
import com.vmware.vdi.agent.common.message.KillSessionRequest;
import com.vmware.vdi.agent.common.message.ListApplicationsRequest;
import com.vmware.vdi.agent.common.message.ListSessionsRequest;
import com.vmware.vdi.agent.common.message.LockAcknowledgeRequest;
import com.vmware.vdi.agent.common.message.LogoutSessionRequest;
import com.vmware.vdi.agent.common.message.LookupAccountInfoResponse;
import com.vmware.vdi.agent.common.message.MessageBoxRequest;
import com.vmware.vdi.agent.common.message.PushLBSettings;
import com.vmware.vdi.agent.common.message.ReconfigureRequest;
import com.vmware.vdi.agent.common.message.SetAgentLogLevelRequest;
import com.vmware.vdi.agent.common.message.SetProfilerDataRequest;
import com.vmware.vdi.agent.common.message.ShutDownRequest;
import com.vmware.vdi.agent.common.message.StartProcessRequest;
import com.vmware.vdi.agent.common.message.StartSessionRequest;
import com.vmware.vdi.agent.common.message.StartShadowSessionRequest;
import com.vmware.vdi.agent.common.message.StoreSessionCertificateRequest;
import com.vmware.vdi.agent.common.message.VerifyApplicationsRequest;
import com.vmware.vdi.agent.messageserver.AsyncSessionReportGenerator;
import com.vmware.vdi.agent.messageserver.ComponentResponse;
import com.vmware.vdi.agent.standalone.SessionRecorder.SessionRecorderIPCHandler;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.vmware.vdi.agent.standalone.componenttest.AutomationJMSHandler;
import com.vmware.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.vmware.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.vmware.vdi.agent.standalone.ipc.IpcServer;
import com.vmware.vdi.agent.standalone.titan.mqtt.MqttHandler;
import com.vmware.vdi.agent.standalone.utility.CertificateUtilsForLinuxAgent;
import com.vmware.vdi.agent.standalone.utility.HelpdeskPlugin;
import com.vmware.vdi.agent.standalone.utility.LinuxUtilities;
import com.vmware.vdi.agent.standalone.utility.LoadBalanceHandler;
import com.vmware.vdi.agent.standalone.utility.LogLevelHandler;
import com.vmware.vdi.agent.standalone.utility.NetworkMonitor;
import com.vmware.vdi.agent.standalone.utility.ProgramHandler;
import com.vmware.vdi.agent.standalone.utility.UpdateMachineIdHandler;
import com.vmware.vdi.agent.standalone.utility.UserSidUtils;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonobjects.Icon;
import com.vmware.vdi.commonobjects.InstalledApplication;
import com.vmware.vdi.commonutils.SslUtils;
import com.vmware.vdi.commonutils.Thumbprint;
import com.vmware.vdi.commonutils.Version;
import com.vmware.vdi.logger.LogLevel;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.logger.config.ConfigAttributes;
import com.vmware.vdi.logger.config.ConfigType;
import com.vmware.vdi.logger.config.impl.LoggerConfigMgr;
import com.vmware.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;
import com.vmware.vdi.messagesecurity.swiftmq.FileBasedSSLSocketFactory;
import com.vmware.vdi.mfwj.PropertyBag;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.directory.DirContext;

import org.apache.commons.lang3.StringUtils;

/*
 * The entry point for the Standalone Agent
 */
public class StandaloneAgent implements JMSHandler.JMSHandlerAgent, AsyncSessionNotifier.AsyncNotificationSender,
   UpdateMachineIdHandler.UpdateMachineIdEventHandler, NetworkMonitor.NetworkMonitorEventHandler,
   BlastIPCHandler.BlastIPCHandlerAgent, DesktopDaemonIPCHandler.DesktopDaemonIPCHandlerAgent,
   SessionRecorderIPCHandler.SessionRecorderIPCHandlerAgent {
   private static Logger log = Logger.getLogger(StandaloneAgent.class);

   /**
    * Name of the JVM system property that start sets to "1" after the JMS certificate manager is
    * initialised and before any JMS handler is created.
    */
   private static final String SIMULATED_AGENT_PROPERTY = "VLS_SIMULATOR_BROKER";
   /**
    * Jar that startJms loads through its own class loader when config reports VADC as installed.
    * startJms returns false if this file is absent.
    */
   private static final String VADC_JAR_PATH = "/usr/lib/vmware/viewagent/java/agent-vadc.jar";
   /**
    * Agent type strings put into broker messages. Notifications and the JMS reconfigure calls
    * choose MANAGED_AGENT when config.isManaged() is true. Several messages pass UNMANAGED_AGENT
    * directly.
    */
   private static final String UNMANAGED_AGENT = "0";
   private static final String MANAGED_AGENT = "1";
   /**
    * Passed to FileBasedSSLSocketFactory.setSocketTimeout once in main, before the first start
    * attempt creates any JMS handler.
    */
   private static final int JMS_SOCKET_TIMEOUT = 180;

   /**
    * Set by -c in parseArguments. These fields are static, so they carry over between the retries
    * in main, each of which builds a fresh instance.
    */
   private static String paramConfigFile;
   /**
    * Set by -s. When it is empty, filterIPAddress fills it from the config subnet, and it keeps
    * that value for later attempts.
    */
   private static String paramSubnet;
   /**
    * No command-line option sets the IPv6 subnet, so filterIPAddress takes it from config the
    * first time IPv6 is in use.
    */
   private static String paramSubnet6 = null;
   /**
    * Non-null only when parseArguments accepted registration mode. main then calls registerAgent
    * and exits instead of entering the start loop.
    */
   private static MachineRegistrationParameters machineRegistrationParameters;
   /**
    * The instance of the current start attempt in main, replaced on each retry. The static getters
    * and shutdown dereference it.
    */
   private static StandaloneAgent instance;
   /**
    * Static, so an address found by one start attempt is reused by the next, because
    * filterIPAddress skips the lookup when the field is already set. networkChangedNotify
    * overwrites it when the monitor reports a new non-empty address.
    */
   public static String localIpAddress;
   public static String localIp6Address;
   /**
    * Registered at most once by main. It calls shutdown, which stops whichever instance is current
    * when the JVM exits, including exits through System.exit.
    */
   static Thread shutdownHook = null;

   /**
    * Filled by prepareThumbprints for each algorithm that SslUtils enables. An algorithm left out
    * stays null. generateBlastServerToken copies all four into every protocol token.
    */
   String thumbprint;
   String thumbprint256;
   String thumbprint384;
   String thumbprint512;

   /**
    * Captured when the instance is built, so each retry in main reports a new start time in
    * list-sessions replies and async notifications.
    */
   private final long startTime = System.currentTimeMillis();
   /**
    * Reported as supported in every list-sessions reply and async notification.
    */
   private final boolean terminalServicesSupported = true;

   /**
    * Volatile because request, monitor and async-start threads read it while startJms and stopJms
    * replace it. The replacement itself happens inside synchronized(this), so at most one started
    * handler is installed at a time.
    */
   protected volatile JMSHandler jmsHandler=null;
   protected StandaloneAgentConfig config;
   protected DesktopManager desktopManager;
   protected NetworkMonitor networkMonitor;
   protected InstalledAppManager appMgr = InstalledAppManager.getInstance();

   /**
    * Set when CustomizeClonedMachine.sh exits with 13. startJms then calls deleteClonedMachine
    * after sending the STARTUP notification.
    */
   private boolean isCustomizeClonedMachineFailed = false;
   private Process customizeClonedMachineProcess=null;
   private Process monitorMachineIdProcess=null;
   private Process monitorHostName=null;
   protected UpdateMachineIdHandler updateMachineIdHandler;
   /**
    * Stays false until main has slept 10 seconds after a successful start. processRequest and
    * handleReconfigure wait on it, and stop clears it again.
    */
   private AtomicBoolean startDone = new AtomicBoolean(false);
   /**
    * Set by a non-suspend DisableRequest and cleared by EnableRequest. While it is set,
    * sendAsyncNotification reports AGENT_ERR_DISABLED.
    */
   private AtomicBoolean agentDisabled = new AtomicBoolean(false);
   /**
    * True from the first line of start until stop. The address wait loop and the async JMS retry
    * loop run only while it holds.
    */
   private AtomicBoolean running = new AtomicBoolean(false);
   /**
    * Last machine id passed to UpdateMachineId. A repeat of the same id is ignored while a JMS
    * handler exists.
    */
   private String preMachineId = null;
   private String sviState = "0";
   /**
    * One timer thread shared by the load-balance handler and both ProgramHandler instances.
    */
   private Timer serviceSharedTimer = new Timer("Service Shared Timer");
   /**
    * Created on the first startBlastServerProcess call, with its command line fixed at that time.
    * Later calls on the same instance reuse it.
    */
   private ProgramHandler blastServerHandler = null;
   private ProgramHandler desktopDaemonHandler = null;
   /**
    * Created lazily by handleLbSettings on the first qualifying settings message, and stopped and
    * cleared by stop.
    */
   private LoadBalanceHandler lbHandler = null;
   private LogLevelHandler logLevelHandler = null;

   /**
    * Created at the end of start. stopMqtt shuts it down and clears it under the agent monitor.
    */
   private MqttHandler mqttHandler = null;
   /**
    * Transport latch. It holds "none" until setTransport records "jms" or "mqtt"; after that, only
    * the same value is accepted.
    */
   private String transport = "none";
   /**
    * Created only for an unmanaged agent in console mode with brokers configured, so that JMS
    * startup runs on its own retrying thread.
    */
   private AsyncStartJmsHandler asyncStartJmsHandler = null;
   /**
    * Disconnect timeout from the latest reconfigure request. handleReconfigure echoes it back in
    * the reconfigure-done message.
    */
   private String reconfigDisconnectTimeout = null;

   /**
    * Applies a built-in file logging setup only when no log4j2.xml is on the classpath; when the
    * file exists, nothing is changed here. The fallback logs at DEBUG level and appends to the
    * existing debug log file rather than truncating it.
    */
   private static void configureLogging() throws Exception {

      URL cpProps = StandaloneAgent.class.getResource("/log4j2.xml");
      if (null == cpProps) { /* Default configuration */
         final String DEFAULT_LOG_PATTERN = "%d{yyyy-MM-dd'T'HH:mm:ss.SSS'Z'} %-5p <%t> [%c] %m %n";
         final String DEFAULT_LOG_FILE = "/var/log/vmware/viewagent-debug.log";

         Map<ConfigAttributes, String> configProperties = new HashMap<ConfigAttributes, String>();
         configProperties.put(ConfigAttributes.LOGGER_LEVEL, LogLevel.DEBUG.name());
         configProperties.put(ConfigAttributes.CONVERSION_PATTERN, DEFAULT_LOG_PATTERN);
         configProperties.put(ConfigAttributes.LOG_FILE_NAME, DEFAULT_LOG_FILE);
         configProperties.put(ConfigAttributes.APPEND_TO_FILE, "true");
         LoggerConfigMgr.configure(ConfigType.FILE, configProperties);
         log.info("Using the default configuration as the log4j2.xml is not available in classpath");
      }
   }

   /**
    * Prints the two accepted argument forms: configuration mode with -c and optional -s, and
    * registration mode with -r and its options.
    */
   private static void displayHelp() {
      System.out.println("Syntax: [-c config file] [-s <subnet>]");
      System.out.println("or");
      System.out.println("Syntax: -r [-b broker] [-u username] [-p password] [-n machine name] [-v machine version] [-m machine config file]");
   }

   /**
    * Logging is configured first so that later failures can be logged, then the shutdown hook is
    * added, then the arguments are parsed. Registration mode never reaches the start loop, because
    * every registerAgent outcome exits. Exit codes are 2 for a logging failure, 1 for bad
    * arguments or failed registration, and 0 after a successful registration.
    */
   public static void main(String[] args) {

      try {
         configureLogging();
      } catch (Exception e) {
         System.out.println("Failed to configure logging");
         e.printStackTrace();
         System.exit(2);
      }
      // The null check keeps a repeated call of main in the same JVM from adding a second hook.
      if(null == shutdownHook) {
         shutdownHook = new Thread() {
            @Override
            public void run() {
               StandaloneAgent.shutdown();
            }
         };
         Runtime.getRuntime().addShutdownHook(shutdownHook);
      }

      // Parse command line arguments
      if (!parseArguments(args)) {
         displayHelp();
         System.exit(1);
      }

      // Start registering agent
      if (machineRegistrationParameters != null) {
         if (registerAgent()) {
            System.exit(0);
         } else {
            System.exit(1);
         }
      }

      // The certificate utilities and the socket timeout are process-wide settings, so they are
      // set once before the loop rather than on each attempt.
      FileBasedCertificateManager.ICertificateUtils certificateUtiles =
                  CertificateUtilsForLinuxAgent.getInstance();
      FileBasedCertificateManager.getInstance().setCertificateUtils(certificateUtiles);
      FileBasedSSLSocketFactory.setSocketTimeout(JMS_SOCKET_TIMEOUT);

      // loop attempting to start desktop until stopped
      while (true) {
         try {

            // A fresh instance means flags, handlers and helper processes start empty on each
            // attempt, while the static address and parameter fields carry over.
            instance = new StandaloneAgent();
            instance.configure(paramConfigFile);
            // Cleared so that processRequest keeps deferring or dropping requests until the settle
            // period below ends.
            instance.startDone.set(false);

            if (instance.start()) {
               log.info("Agent started");
               try {
                   // After a successful start, main waits 10 seconds before setting startDone.
                   // Requests arriving in that window are delayed or dropped by processRequest.
                   // main then returns without stopping the agent.
                   Thread.sleep(10000);
               } catch (InterruptedException e) {
                   log.debug("Interrupted while sleeping for start done");
               }
               instance.startDone.set(true);
               log.info("Agent started done");
               return;
            } else {
               log.error("Failed to start agent");
               System.err.println("Failed to start agent");
            }
         } catch (Exception e) {
            log.error("Failed to start agent");
            if (log.isDebugEnabled()) {
               log.debug("Failed to start agent", e);
            }
            System.err.println("Failed to start agent");
         }
         // stop releases whatever the failed attempt had already started before the next try
         // begins.
         if (null != instance) {
            instance.stop();
         }
         try {
             Thread.sleep(5000);
         } catch (InterruptedException e) {
             log.debug("Interrupted while sleeping between start attempts");
         }
      }
   }

   /**
    * Reads the whole file and decodes the first X.509 certificate in it. Later certificates in the
    * same file are decoded only for trace logging and are never returned. Returns null for an
    * empty file, a missing X.509 factory or a decode failure. An IOException from reading the file
    * itself propagates to the caller.
    */
   public static X509Certificate readCertificateFromFile(Path path) throws IOException {
// No CRL checking is done here.
       byte[] data = Files.readAllBytes(path);
       CertificateFactory cf;
       try {
           cf = CertificateFactory.getInstance("X.509");
       } catch (CertificateException e1) {
           log.error("Cannot construct x509 certificate factory");
           log.debug("Cannot construct x509 certificate factory", e1);
           return null;
       }
       X509Certificate cert = null;
       ByteArrayInputStream bas = new ByteArrayInputStream(data);
       BufferedInputStream bis = new BufferedInputStream(bas);
       try {
           // available() is 0 for an empty file, which leaves cert null without raising an
           // exception.
           if (bis.available() > 0) {
               cert = (X509Certificate) cf.generateCertificate(bis);
               if (log.isTraceEnabled()) {
                   X509Certificate certTemp = null;
                   log.trace("Decoded certificate :" + cert.toString());
                   // With trace logging enabled, a malformed later certificate raises an exception
                   // here, and the catch below then makes the whole call return null.
                   while (bis.available() > 0) {
                       certTemp = (X509Certificate) cf.generateCertificate(bis);
                       log.trace("Decoded certificate :" + certTemp.toString());
                   }
               }
           }
       } catch (CertificateException e) {
           log.error("Cannot construct x509 certificate: " + e);
           log.debug("Cannot construct x509 certificate", e);
           return null;
       } catch (IOException e) {
           log.error("Cannot construct x509 certificate: " + e);
           log.debug("Cannot construct x509 certificate", e);
           return null;
       } finally {
           // Close failures are ignored, and the result already decided is returned.
           try {
               bis.close();
           } catch (Exception e) { }
       }
       return cert;
   }

   /**
    * Registers the machine with the broker using the parsed parameters and writes the returned
    * Machine's toGson() text to the -m file. A non-empty -k value selects KDC registration;
    * otherwise an LDAP context to the broker is opened and an entry is created. Returns false on a
    * null Machine or on any exception, and true once the file is written. An LDAP context, when
    * one was opened, is always closed.
    */
   public static boolean registerAgent() {

         DirContext ctx = null;
      try {
         // Register agent with broker
         String msg = "Registering new machine with name " + machineRegistrationParameters.machineName
               + " with broker " + machineRegistrationParameters.broker;
         log.info(msg);
         System.out.println(msg);
         Machine unmanagedVM = null;
         // kdc is null when -k was not given. An empty value is treated the same way and falls
         // through to LDAP.
         if (machineRegistrationParameters.kdc != null && !machineRegistrationParameters.kdc.isEmpty()) {
            log.info("auth kdc...");
            unmanagedVM = UnmanagedAgentManager.registerAgentViaKDC(
                  machineRegistrationParameters.broker,
                  machineRegistrationParameters.kdc,
                  machineRegistrationParameters.domain,
                  machineRegistrationParameters.ldapUsername,
                  machineRegistrationParameters.ldapPassword,
                  machineRegistrationParameters.machineName,
                  machineRegistrationParameters.machineOsVersion,
                  machineRegistrationParameters.brokerKdc,
                  machineRegistrationParameters.brokerDomain,
                  machineRegistrationParameters.isSingletonMode);
         } else {
            log.info("auth ldap...");
            ctx = UnmanagedAgentManager.getLdapContext(
                  machineRegistrationParameters.broker,
                  machineRegistrationParameters.ldapUsername,
                  machineRegistrationParameters.ldapPassword);
            unmanagedVM = UnmanagedAgentManager.createLdapEntry(ctx, machineRegistrationParameters.machineName,
            machineRegistrationParameters.machineOsVersion, machineRegistrationParameters.broker, machineRegistrationParameters.isSingletonMode);
         }
         // A null Machine means there is nothing to save, so no config file is written and main
         // exits with 1.
         if (unmanagedVM != null)
         {
            // Write agent configuration information to the config file
            Utils.writeTextFile(Paths.get(machineRegistrationParameters.machineConfigFile), unmanagedVM.toGson());
            msg = "Registered new machine with name " + machineRegistrationParameters.machineName
                  + ", machine config file:"
                  + machineRegistrationParameters.machineConfigFile;
            log.info(msg);
            System.out.println(msg);
         }
         else
         {
            log.error("Registered new machine with name " + machineRegistrationParameters.machineName
                  + " failed.");
            return false;
         }
      }
      catch(Exception e)
      {
         String msg = "Failed to register new machine: " + e.getMessage();
         log.error(msg);
         if (log.isDebugEnabled()) {
            log.debug(msg, e);
         }
         System.err.println(msg);
         e.printStackTrace(System.err);
         // This hint is printed for every failure, whichever step threw.
         System.err.println("Please ensure View administrator account "
               + machineRegistrationParameters.ldapUsername + " is configured with reversible encryption");
         return false;
      } finally {
        if (ctx != null) {
          UnmanagedAgentManager.closeContext(ctx, false);
        }
      }

      return true;
   }

   /**
    * Synchronized on the class, so two callers of shutdown do not run stop on the same instance at
    * the same time.
    */
   public static synchronized void shutdown() {
      if (null != instance) {
         instance.stop();
      }
   }

   private static boolean parseArguments(String[] args) {
      String broker          = null;
      String kdc             = null;
      String domain          = null;
      String ldapUsername    = null;
      String ldapPassword    = null;
      String machineName     = null;
      String machineOsVersion= null;
      String machineConfigFile = null;
      String brokerDomain  = null; //optional
      String brokerKdc     = null; //optional
      boolean registerMachine = false;
      boolean isSingletonMode = true;

      // --multi-session takes no argument, and getopt reports it as the value 2. The switch treats
      // that value as registration in multi-session mode.
      LongOpt[] longopts = new LongOpt[1];
      longopts[0] = new LongOpt("multi-session", LongOpt.NO_ARGUMENT, null, 2);
      // A letter followed by a colon takes an argument, while r takes none. An unknown option or a
      // missing argument yields a value that falls to default, which rejects the whole command
      // line.
      Getopt g = new Getopt("Agent", args, "rb:u:p:n:v:m:c:s:k:d:K:B:", longopts);
      int c;
      while ((c = g.getopt()) != -1) {
         switch(c) {
           case 2 :
               isSingletonMode = false;
               registerMachine = true;
               break;
            case 'b':
               broker = g.getOptarg();
               break;
            case 'u':
               ldapUsername = g.getOptarg();
               break;
            case 'p':
               ldapPassword = g.getOptarg();
               break;
            case 'n':
               machineName = g.getOptarg();
               break;
            case 'v':
               machineOsVersion = g.getOptarg();
               break;
            case 'm':
               machineConfigFile = g.getOptarg();
               break;
            case 'r':
               registerMachine = true;
               break;
            case 'c':
               paramConfigFile = g.getOptarg();
               break;
            case 's':
               paramSubnet = g.getOptarg();
               break;
            case 'k':
               kdc = g.getOptarg();
               break;
            case 'd':
               domain = g.getOptarg();
               break;
            case 'B':
               brokerDomain = g.getOptarg();
               break;
            case 'K':
               brokerKdc = g.getOptarg();
               break;
            default:
               return false;
         }
      }

      // Registration needs all six of broker, user, password, name, OS version and output file. -c
      // and -s are rejected because main exits after registering and never uses them.
      if (registerMachine) {
         log.debug("Registering machine");
         if ((broker == null)
               || (ldapUsername == null) || (ldapPassword == null)
               || (machineName == null) || (machineOsVersion == null)
               || (machineConfigFile == null))
                  return false;
         if ((paramConfigFile != null) || (paramSubnet != null))
            return false;
         // The log line lists every registration parameter except the password.
         log.info(  "mode: "+(isSingletonMode?"Singleton":"Multi-Session")
                  + "broker: "+broker
                  + " ldapUser: "+ldapUsername
                  + " machine name: "+machineName
                  + " machineOsVersion: "+machineOsVersion
                  + " machineConfigFile: "+ machineConfigFile
                  + " kdc: "+kdc
                  + " domain: "+domain
                  + " brokerKdc: "+brokerKdc
                  + " brokerDomain: "+brokerDomain);
         machineRegistrationParameters = new MachineRegistrationParameters(
               broker, ldapUsername, ldapPassword, machineName,
               machineOsVersion, machineConfigFile, kdc, domain, brokerDomain,
               brokerKdc, isSingletonMode);
         return true;
      } else {
         log.debug("Configuring machine");
         // Configuration mode requires a config file, and any registration option on the same
         // command line rejects it.
         if (paramConfigFile == null) return false;
         if ((broker != null) || (ldapUsername != null)
               || (ldapPassword != null) || (machineName != null)
               || (machineOsVersion != null) || (machineConfigFile != null))
            return false;
      }
      return true;
   }

   /**
    * Sends a LaunchTimingProfiler bag that wraps the given timing tree over JMS. It is skipped
    * under MQTT and when no JMS handler exists, so the data is dropped rather than queued. The
    * reconnect flag is always sent as true.
    */
   public void sendLogonTimingProfiler(Session session, PropertyBag timingRoot) {
      if(mqttEnabled()) {
         log.debug("Skip send logon timing profiler to MQTT server");
         return;
      }
      if (null == jmsHandler) {
         log.warn("Failed to send logon timing profiler, JMS connection doesn't exist");
         return;
      }
      PropertyBag timingBag = new PropertyBag();
       timingBag.add("type", "LaunchTimingProfiler");
       timingBag.add("sessionGuid", session.getGuid());
       timingBag.addBool("reconnect", true);
       timingBag.addBag("timing", timingRoot);
       log.trace("Logon timing profiler: " + timingBag.toString());
       jmsHandler.sendMessage(2, timingBag);
   }

   /**
    * Creates a new config object and points it at the file. start calls config.load() separately
    * afterwards, and a failure there also sends main into its retry path.
    */
   private void configure(final String configFile) throws Exception {
      log.info("Configuring agent");

      // Load the agent configuration
      config = new StandaloneAgentConfig();
      config.configure(configFile);
   }
   /**
    * Builds the protocol token sent with start-session replies. For BLAST it combines the four
    * thumbprints from prepareThumbprints with the auth token and returns the token's string form.
    * Any other protocol logs an error and returns null, so the reply then carries a null token. A
    * thumbprint whose algorithm is disabled goes in as null.
    */
   protected String generateBlastServerToken(final String vAuthToken) {

      String token = null;
      switch (config.getProtocol()) {
        case BLAST:
          BlastProtocolToken blastToken = new BlastProtocolToken();
          blastToken.setThumbprint(thumbprint);
          blastToken.setThumbprint256(thumbprint256);
          blastToken.setThumbprint384(thumbprint384);
          blastToken.setThumbprint512(thumbprint512);
          blastToken.setAuthToken(vAuthToken);
          token = blastToken.toString();
          break;
       default:
          log.error("Unsupported protocol: " + config.getProtocol());
          break;
    }
    return token;
  }
  public String getName() {
      return config.getName();
  }

   private int getProtocolPort() throws Exception {
      return config.getProtocolPort();
   }

   /**
    * Returns the instance of the current start attempt. main replaces it on each retry, so a
    * reference kept across a retry may point to a stopped instance.
    */
   public static StandaloneAgent GetInstance() {
      return instance;
   }

   /**
    * This getter and the other instance-based getters below dereference instance, so they throw
    * NullPointerException before main creates the first one.
    */
   public static JMSHandler getJmsHandler()
   {
      return instance.jmsHandler;
   }

   public static StandaloneAgentConfig getConfig()
   {
      return instance.config;
   }

   /**
    * Reads the static field directly, so it works before any instance exists and reflects the
    * latest network change.
    */
   public static String getLocalIpAddress() {
      return localIpAddress;
   }

   public static String getLocalIp6Address() {
      return localIp6Address;
   }

   public static String getThumbprint() {
      return instance.thumbprint;
   }

   public static String getThumbprint256() {
      return instance.thumbprint256;
   }

   public static String getThumbprint384() {
      return instance.thumbprint384;
   }

   public static String getThumbprint512() {
      return instance.thumbprint512;
   }

   public static DesktopManager getDesktopManager() {
      return instance.desktopManager;
   }

   /**
    * Replies to a list-sessions request over JMS. The reply carries the agent identity, addresses,
    * start time, protocol and port, the desktop manager's sessions, capacity, version, and the
    * current load index and preference. There is no MQTT branch.
    */
   protected void handleListSessions(final ListSessionsRequest lsr) throws Exception{
      ComponentResponse cr = AgentMessageFactory.listSessionsResponse(lsr.jmsMessageId,
            lsr.id,
            config.getServerDn(),
            config.getServerDnsName(),
            config.getServerPoolDn(),
            localIpAddress,
            localIp6Address,
            startTime,
            config.getProtocol().toString(),
            config.getProtocolPort(),
            config.getDomain(),
            desktopManager.getSessions(),
            config.getMaxSessions(),
            terminalServicesSupported,
            Version.getVersion(),
            LoadBalanceHandler.loadIndex.get(),
            LoadBalanceHandler.getLbPreference());
      jmsHandler.sendMessage(0, cr);
   }

   /**
    * Acknowledges the request first and then applies the change, so the broker has its response
    * before any JMS restart. MQTT requests are handed off before any of this happens.
    */
   private void handleReconfigure(final ReconfigureRequest rr) throws Exception {
      if (rr.isMqttRequest) {
         handleMqttReconfigure(rr);
         return;
      }
      log.info("Reconfiguring agent: "+config.getName() + " with new Pool dn: " + rr.newPoolDn + " and brokers: " + rr.brokers);
      ComponentResponse cr = AgentMessageFactory.reconfigureResponse(rr.jmsMessageId,
            rr.id,
            config.getServerDn(),
            config.getServerDnsName(),
            config.getServerPoolDn());
      jmsHandler.sendMessage(0, cr);

      // processRequest already required startDone. This loop polls once a second, with no upper
      // bound, in case stop cleared the flag in between.
      while (!startDone.get()) {
          try {
              Thread.sleep(1000);
          } catch (InterruptedException e) {
              log.debug("Interrupted while sleeping for process reconfigure");
          }
      }
      // An empty, non-null serverDn is the unregister signal. A managed agent only returns; an
      // unmanaged one exits the JVM with 0, which runs the shutdown hook. A null serverDn skips
      // this check and continues as a normal reconfigure.
      if (rr.serverDn != null && rr.serverDn.isEmpty()) {
         log.info("Received unregister message from broker, shutting down");
         if (config.isManaged()) {
            log.info("handle reconfigure event for managed agent.");
            return;
         }
         System.exit(0);
      }

      reconfigDisconnectTimeout = rr.disconnectTimeout;
      log.info("reconfig disconnect timeout " + reconfigDisconnectTimeout);

      // All request fields go to config.reconfigure, and its result decides whether JMS is touched
      // at all.
      boolean needRestartJms = config.reconfigure(rr.asyncSessionSeconds,
            rr.brokerPublicKey,
            rr.msMode,
            rr.newPoolDn,
            rr.brokers,
            rr.disconnectTimeout,
            rr.emptySessionTimeout,
            rr.emptySessionLogoff,
            rr.preLaunchSessionTimeout,
            rr.maxSessions,
            rr.clientCipherSuites,
            rr.namedGrps,
            rr.thumbprintAlgos,
            rr.clientSigSchemes,
            rr.certSigAlgo,
            rr.preferredThumbprintAlgo,
            rr.clientProtocols,
            rr.noManagedCert);

      // If JMS handler is connected and broker information is valid
      // and needRestartJms is true( important and crucial properties change)
      // reconfigure the JMS handler
      if ( jmsHandler != null && !StringUtils.isEmpty(rr.serverDn) && needRestartJms){
         // Fields the request left null fall back to the values already in config, so
         // jmsHandler.reconfigure always receives a full set.
         String msMode = rr.msMode;
         if (msMode == null) {
            msMode = config.getMsMode().name();
         }
         String brokerPublicKey = rr.brokerPublicKey;
         if (brokerPublicKey == null) {
            brokerPublicKey = config.getBrokerPublicKeyAsString();
         }
         String asyncSessionSeconds = rr.asyncSessionSeconds;
         if (asyncSessionSeconds == null) {
            asyncSessionSeconds = String.valueOf(config.getAsyncSessionSeconds());
         }
         // When the handler returns false, meaning it did not reconfigure in place, JMS is fully
         // stopped and started again. Failures in either step are only logged, and the method
         // still goes on to the done message.
         if (!jmsHandler.reconfigure(
                 /*serverDn*/           config.getServerDn(),
                 /*serverName*/         null,
                 /*poolDn*/             config.getServerPoolDn(),
                 /*newPoolDn*/          null,
                 /*msMode*/             msMode,
                 /*key*/                config.getIdentity().toString(),
                 /*privateKey*/         config.getPrivateKeyAsString(),
                 /*brokerPublicKey*/    brokerPublicKey,
                 /*isManagedAgent*/     config.isManaged() ? MANAGED_AGENT : UNMANAGED_AGENT,
                 /*asyncSessionSeconds*/asyncSessionSeconds)) {
            log.info("Re-starting JMS Handling for "+config.getName());

            try {
            stopJms();
            }
            catch(Exception e){
               log.error("Error shutting down JMS for desktop " + config.getName());
               if(log.isDebugEnabled()) {
                  log.debug("Error shutting down JMS for desktop " +
                        config.getName(), e);
               }
            }

            // Clearing the flag keeps an interrupt left over from the shutdown from cutting short
            // the blocking work inside startJms.
            Thread.interrupted(); // clear interrupted flag

            try{
               startJms();
            }
            catch(Exception e){
               log.error("Error starting JMS for " + config.getName());
               if(log.isDebugEnabled()) {
                  log.debug("Error starting JMS for " + config.getName(), e);
                }
             }
         }

      }

      // The done message reports the pool, brokers and remote config as they stand after
      // reconfiguration, together with the request's own msMode and broker key.
      cr = AgentMessageFactory.reconfigureDoneMessage(localIpAddress,
            localIp6Address, config.getServerPoolDn(), rr.msMode, reconfigDisconnectTimeout,
            rr.brokerPublicKey, config.getBrokersAsString(), UNMANAGED_AGENT,
            config.getRemoteConfig());

      // After a failed restart jmsHandler can be null, so the done message is sent only when a
      // handler exists.
      if (jmsHandler != null) {
         jmsHandler.sendMessage(1, cr);
      }

      try {
         jmsHandler.sendEvent(AgentEventFactory.AgentEventType.AGENT_RECONFIGURED, config.getName(),config.getServerPoolDn(), config.getServerDn(),  null);
      } catch (Exception e) {
         log.error("Failed to send AGENT_RECONFIGURED event", e);
      }
   }

   /**
    * MQTT variant. It applies load-balance settings, when present, with the request's change
    * threshold, then the remote-config fields, and publishes a common response. It does not wait
    * for startDone and never touches JMS.
    */
   private void handleMqttReconfigure(final ReconfigureRequest rr) {
      log.info("Reconfiguring agent: " + config.getName() + " with id: " + rr.id);
      reconfigDisconnectTimeout = rr.disconnectTimeout;
      log.info("Mqtt reconfig disconnect timeout " + reconfigDisconnectTimeout);
      Optional.ofNullable(rr.lbs).ifPresent(lbs -> handleLbSettings(lbs, rr.changeThreshold));
      config.reconfigureToRemote(rr.disconnectTimeout,
                                rr.emptySessionTimeout,
                                rr.emptySessionLogoff,
                                rr.preLaunchSessionTimeout,
                                rr.maxSessions,
                                rr.poolDisplayName,
                                rr.eSURL,
                                rr.productUsageSharingEnabled,
                                rr.demConfigPath,
                                rr.idleTimeout);
      if (mqttHandler != null) {
         mqttHandler.publishSessionResponse(AgentMqttMessageFactory.commonResponse(rr.id));
      } else {
         log.error("Failed to publish response, Mqtt connection doesn't exist");
      }
   }

   /**
    * Replies first, waits one second, then runs halt -p to power the machine off, so the reply has
    * time to be sent before the OS goes down. A failure to launch halt is only logged.
    */
   private void handleShutDownVM(final ShutDownRequest sdr) throws Exception {
      log.info("Received ShutDown Request:"+sdr);

      ComponentResponse cr = AgentMessageFactory.shutDownResponse(sdr.jmsMessageId,
            sdr.id,
            config.getServerDn(),
            config.getServerDnsName(),
            config.getServerPoolDn());
      jmsHandler.sendMessage(0, cr);
      try
      {
         Thread.sleep(1000);
         Runtime.getRuntime().exec("halt -p");
      }
      catch(Throwable t)
      {
         log.error("Error starting monitor login user process." + t.getMessage());
      }
   }

   /**
    * Rules, in order. Without reset, any session in ConnectPending or Connected state makes the
    * machine busy, and the request is refused. A suspend request is refused if the agent is
    * already disabled. A non-suspend request sets agentDisabled. Example: suspend false, reset
    * true and three desktops sets the flag, sends no response here, and leaves the request to the
    * desktop manager. Suspend true with reset true leaves the flag clear, so the response goes out
    * first.
    */
   private void handleDisableRequest(final DisableRequest dr) throws Exception {
      boolean forSuspend = Boolean.parseBoolean(dr.suspend);
      boolean reset = Boolean.parseBoolean(dr.reset);
      boolean hasActiveSessions = false;

      log.info("Received DisableRequest:"+dr);

      // State names compare case-insensitively. A null desktopManager counts as having no active
      // sessions.
      if (desktopManager != null){
         List<Session> sessions = desktopManager.getSessions();
         for(Session session : sessions) {
           if(session.getState().equalsIgnoreCase("ConnectPending") ||
              session.getState().equalsIgnoreCase("Connected")) {
                hasActiveSessions = true;
                break;
            }
         }
      }
      if(!reset && hasActiveSessions) {
         log.info("Skip disable request, machine is busy");
         sendErrorResponse(dr.jmsMessageId, dr.id, "Machine is busy");
         return;
      }
      if(forSuspend == true && agentDisabled.get() == true) {
         log.info("Agent is already disabled, may not be resumed");
         sendErrorResponse(dr.jmsMessageId, dr.id, "Agent is already disabled, may not be resumed");
         return;
      }

      if (!forSuspend) agentDisabled.set(true);

      if (reset) {
         log.info("Logout to handle the disable request with reset true");
         /* Send the response now only when there are no desktops or the agent is not disabled */
         if (desktopManager.getDesktopCount() == 0 || agentDisabled.get() != true){
            sendDisableResponse(dr.jmsMessageId, dr.id);
         }
         /* Handle request only after sending response for non reject case. */
         desktopManager.handleDisableRequest(dr);
      } else {
         sendDisableResponse(dr.jmsMessageId, dr.id);
      }
   }

   /**
    * Only clears the disabled flag. No reply is sent for an enable request.
    */
   private void handleEnableRequest(final EnableRequest er) throws Exception {
      log.info("Received Enable Request:"+er);

      agentDisabled.set(false);
   }

   /**
    * Settings pushed outside a reconfigure carry no change threshold, so -1 is passed on.
    */
   private void handleLbSettings(final CommonLBSettings lbs) {
      int changeThreshold = -1;
      handleLbSettings(lbs, changeThreshold);
   }

   /**
    * Load balancing runs only on a multi-session agent without VADC, or whenever component-test
    * mode is on; because && binds tighter than ||, the test property overrides both checks. The
    * handler is created and started once, after starting the helpdesk plugin and, when enabled,
    * the vGPU memory collector. Every later call only updates its thresholds.
    */
   private void handleLbSettings(final CommonLBSettings lbs, final int changeThreshold) {
      if (!config.isVADCInstalled() && !config.isSingletonMode() ||
            Boolean.parseBoolean(System.getProperty("componentTest.enable", "false"))) {
         if (null == lbHandler) {
            if (!HelpdeskPlugin.isStarted()) {
               HelpdeskPlugin.start();
            }
            if (config.getLbNvidiaGPUMemoryUsageEnable()) {
               // Start vGPUMemoryCollector process
               HelpdeskPlugin.startvGPUMemoryCollector();
            }
            lbHandler = new LoadBalanceHandler(this, config);
            lbHandler.start(serviceSharedTimer, config.getLbPoolInterval());
         }
         lbHandler.setLbSettings(lbs.useCustomScript, lbs.includeSessionCount,
            lbs.cpuThreshold, lbs.memThreshold, lbs.diskReadLatencyThreshold, lbs.diskWriteLatencyThreshold,
            lbs.diskQueueLenThreshold, changeThreshold);
      }
   }

   /**
    * Uses logLevelHandler, which start assigns near its end, so this needs an agent that has
    * finished starting.
    */
   private void handleGetAgentLogLevelRequest(final GetAgentLogLevelRequest request)
         throws Exception {
      log.info("Received GetAgentLogLevelRequest: " + request);
      String response = logLevelHandler.getFeatureLogLevels();
      handleAgentLogLevelResponse(request.jmsMessageId, request.id, response);
   }

   private void handleSetAgentLogLevelRequest(final SetAgentLogLevelRequest request)
         throws Exception {
      log.info("Received SetAgentLogLevelRequest: " + request);
      String response = logLevelHandler.setFeatureLogLevels(request.reset,
            request.feature, request.logLevel);
      handleAgentLogLevelResponse(request.jmsMessageId, request.id, response);
   }

   /**
    * A response that begins with <lastModifiedTime> counts as success and goes back as feature
    * data. Anything else, including null, is sent as the error text.
    */
   private void handleAgentLogLevelResponse(final String jmsMessageId,
                                            final String requestId, final String response)
         throws Exception {
      if (!StringUtils.startsWith(response, "<lastModifiedTime>")) {
         log.debug("Send error response: " + response + ", jmsMessageId " +
            jmsMessageId + ", requestId " + requestId);
         sendErrorResponse(jmsMessageId, requestId, response);
      } else {
         ComponentResponse cr = AgentMessageFactory.featureDataResponse(jmsMessageId,
               requestId, config.getServerDn(), config.getServerDnsName(),
               config.getServerPoolDn(), localIpAddress, localIp6Address, response);
         jmsHandler.sendMessage(0, cr);
      }
   }

   /**
    * Always replies over JMS. Errors go back as an <ERROR> element in the response text rather
    * than as an error response. The session is looked up by the SESSIONID parameter, and a missing
    * desktop and a missing helpdesk handler give the same error.
    */
   private void handleHelpdeskRequest(final HelpdeskRequest hdr) throws Exception {
      log.info("Received Helpdesk Request:"+hdr);
      String response = null;
      if (!config.isHelpDeskEnabled()) {
         log.info("No support helpdesk operation");
         response = "<ERROR>Not enable helpdesk feature</ERROR>";
      } else {
         String sessionId = hdr.params.get("SESSIONID");
         DesktopHandler desktopHandler = desktopManager.findDesktopBySessionId(sessionId);
         HelpdeskHandler helpdeskHandler = null;
         if (desktopHandler != null) {
            helpdeskHandler = desktopHandler.getHelpdeskHandler();
         }
         if (helpdeskHandler == null) {
            log.warn("Failed to get helpdeskHandler for sessionId " + sessionId);
            response = "<ERROR>Failed to get helpdeskHandler for sessionId " + sessionId + "</ERROR>";
         } else {
            response = helpdeskHandler.handleRequest(hdr.params);
         }
      }
      ComponentResponse cr = AgentMessageFactory.helpdeskResponse(hdr.jmsMessageId,
            hdr.id,
            config.getServerDn(),
            config.getServerDnsName(),
            config.getServerPoolDn(),
            localIpAddress,
            localIp6Address,
            response);
      jmsHandler.sendMessage(0, cr);

   }

   /**
    * Entry point for every broker request. PushLBSettings is applied at once, even during startup.
    * Other JMS requests are dropped while startDone is false, after start-session and reconfigure
    * requests first wait up to about 20 seconds for it. MQTT requests skip that gate. The
    * instanceof chain then routes each type: list and verify applications run on their own
    * threads, SetProfilerDataRequest is ignored, and unknown types are only logged.
    */
   public void processRequest(final BrokerAgentRequest request) throws Exception {

      if (log.isDebugEnabled()) {
          log.debug(config.getName()+" received: "+request);
      }

      if (request instanceof PushLBSettings) {
         PushLBSettings pushLBSettings = (PushLBSettings)request;
         handleLbSettings(pushLBSettings.lbs);
         return;
      }

      // Skip the startup wait for mqtt requests
      if (!request.isMqttRequest) {
      // Delay processing session requests until the agent start is done
         // or about 20 seconds have passed
         if (request instanceof StartSessionRequest || request instanceof ReconfigureRequest) {
            int count = 0;
            // count++ is compared before it increments, so at most 20 one-second sleeps run:
            // counts 0 to 19 pass, and 20 stops the loop.
            while (!startDone.get() && count++ < 20) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.debug("Interrupted while sleeping for agent startup");
                }
            }
         }

         // This check applies to every non-MQTT request, not only the two types that waited above.
         if (!startDone.get()) {
            log.error("Failed to handle jms request, agent stopped now.");
            return;
         }
      }

      if (request instanceof StartSessionRequest) {
         StartSessionRequest ssr = (StartSessionRequest)request;
         desktopManager.handleStartSession(ssr);
      }
      else if (request instanceof DisconnectSessionRequest) {
         DisconnectSessionRequest dsr = (DisconnectSessionRequest)request;
         desktopManager.handleDisconnectSession(dsr);
      }
      else if (request instanceof ReconfigureRequest) {
         ReconfigureRequest rr = (ReconfigureRequest)request;
         handleReconfigure(rr);
      }
      else if(request instanceof LogoutSessionRequest){
         LogoutSessionRequest lsr = (LogoutSessionRequest)request;
         desktopManager.handleLogoutSession(lsr);
      }
      else if(request instanceof KillSessionRequest){
        KillSessionRequest ksr = (KillSessionRequest)request;
        desktopManager.handleKillSession(ksr);
      }
      else if(request instanceof ListSessionsRequest){
         ListSessionsRequest lsr = (ListSessionsRequest)request;
         handleListSessions(lsr);
      }
      else if (request instanceof MessageBoxRequest){
         desktopManager.handleMessageBox((MessageBoxRequest)request);
      }
      else if (request instanceof LockAcknowledgeRequest){
         LockAcknowledgeRequest lar = (LockAcknowledgeRequest)request;
         desktopManager.handleLockAcknowledge(lar);
      }
      else if (request instanceof ShutDownRequest){
           ShutDownRequest shutDown = (ShutDownRequest)request;
           handleShutDownVM(shutDown);
      }
      else if(request instanceof DisableRequest) {
         DisableRequest dr = (DisableRequest)request;
         handleDisableRequest(dr);
      }
      else if(request instanceof EnableRequest) {
         EnableRequest er = (EnableRequest)request;
         handleEnableRequest(er);
      }
      else if(request instanceof ListApplicationsRequest) {
         final ListApplicationsRequest lar = (ListApplicationsRequest)request;
         // Runs off the request thread because the app scanner it triggers can take up to 20
         // seconds. A failure sends an error response.
         Thread handleListApplications = new Thread()
         {
            @Override
            public void run()
            {
               try
               {
                  handleListApplications(lar);
               }
               catch(Exception e)
           {
                  log.debug("Caught Exception:"+e);
                  sendErrorResponse(lar.jmsMessageId, lar.id, "Failed to list applications");
               }
            }
         };
         handleListApplications.start();
      }
      else if(request instanceof VerifyApplicationsRequest) {
         final VerifyApplicationsRequest var = (VerifyApplicationsRequest)request;
         // Unlike list applications, a failure here is only logged, and no error response is sent.
         Thread handleVerifyApplications = new Thread()
         {
            @Override
            public void run()
            {
               try
               {
                  handleVerifyApplications(var);
               }
               catch(Exception e)
           {
                  log.debug("Caught Exception:"+e);
               }
            }
         };
         handleVerifyApplications.start();
      }
      else if(request instanceof GetIconsRequest) {
         GetIconsRequest gir = (GetIconsRequest)request;
         handleGetIcon(gir);
      }
      else if(request instanceof GetIconsForFileRequest) {
         GetIconsForFileRequest giffr = (GetIconsForFileRequest)request;
         handleGetIconsForFile(giffr);
      }
      else if (request instanceof StartProcessRequest) {
        StartProcessRequest spr = (StartProcessRequest)request;
        desktopManager.handleStartProcess(spr);
      }
      else if (request instanceof ConfigureSessionRequest) {
        ConfigureSessionRequest csr = (ConfigureSessionRequest)request;
        desktopManager.handleConfigureSession(csr);
      }
      else if(request instanceof HelpdeskRequest){
         HelpdeskRequest hdr = (HelpdeskRequest)request;
         handleHelpdeskRequest(hdr);
      }
      else if (request instanceof SetProfilerDataRequest) {
        // Profiler data requests are accepted and ignored.
        return;
      }
      else if (request instanceof StoreSessionCertificateRequest) {
        StoreSessionCertificateRequest scr = (StoreSessionCertificateRequest)request;
        desktopManager.handleStoreSessionCertificateRequest(scr);
      }
      else if (request instanceof LookupAccountInfoResponse) {
        LookupAccountInfoResponse lkr = (LookupAccountInfoResponse) request;
        desktopManager.handleLookupAccountResponse(lkr);
      }
      else if (request instanceof StartShadowSessionRequest) {
        StartShadowSessionRequest sssr = (StartShadowSessionRequest)request;
        desktopManager.handleStartShadowSessionRequest(sssr);
      } else if (request instanceof GetAgentLogLevelRequest) {
          GetAgentLogLevelRequest req = (GetAgentLogLevelRequest)request;
          handleGetAgentLogLevelRequest(req);
      } else if (request instanceof SetAgentLogLevelRequest) {
          SetAgentLogLevelRequest req = (SetAgentLogLevelRequest)request;
          handleSetAgentLogLevelRequest(req);
      } else
      {
         log.error("Unsupported message type received:" + request);
      }
   }

   /**
    * Replaces either address only with a non-empty value that differs when case is ignored, so a
    * report of null or empty never clears a known address. The fields are static, so every later
    * message uses the new value.
    */
   @Override
   public void networkChangedNotify(final String newIpAddr, final String newIpV6Addr) {
      if (null != newIpAddr && !newIpAddr.isEmpty() && !newIpAddr.equalsIgnoreCase(localIpAddress)) {
         log.info("Handling network changed event, change the local ip from " + localIpAddress + " to " + newIpAddr);
         localIpAddress = newIpAddr;
      }
      if (StringUtils.isNotEmpty(newIpV6Addr) && !newIpV6Addr.equalsIgnoreCase(localIp6Address)) {
         log.info("Handling network changed event, change the local ipv6 from " + localIp6Address + " to " + newIpV6Addr);
         localIp6Address = newIpV6Addr;
      }
   }

   /**
    * JMS only, with no MQTT branch. The message carries the locked session, the full session list
    * when a desktop manager exists, and the lock id.
    */
   public void sendLockNotification(final Session session, final String lockId) {
      if (null == jmsHandler) {
         log.warn("Failed to send lock notification message, JMS connection doesn't exist");
         return;
      }
      log.info("Send lock notification message with lock id: " + lockId);
      List<Session> sessions = (desktopManager == null ? null : desktopManager.getSessions());
      ComponentResponse cr = AgentMessageFactory.sessionLockedMessage(localIpAddress, localIp6Address,
          config.getServerPoolDn(),
          session, sessions, UNMANAGED_AGENT, lockId);
      jmsHandler.sendMessage(1, cr);
   }

   /**
    * Sends an account lookup over JMS with the caller's message id and the session's id. Nothing
    * is sent when no JMS handler exists.
    */
   public void sendLookupAccountInfo(final Session session, final String account, final String msgId) {
      if (null == jmsHandler) {
         log.warn("Failed to send LookupAccountInfo message, JMS connection doesn't exist");
         return;
      }
      log.info("Send LookupAccountInfo message for: " + account + " No." + msgId );
         ComponentResponse cr = AgentMessageFactory.lookupAccountInfoMessage("Collab_LookupAccountInfo", config.getServerDn(),
            config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, UNMANAGED_AGENT,
            session, msgId, session.getSessionID() , "20", account);

      jmsHandler.sendMessage(1, cr);
   }

   /**
    * When sessionEnded is true, the owner name is sent as null. The connected count is read from
    * the session, while shadowSessionConnectCnt is passed on separately, as given.
    */
   public void sendCollaborationStateChange(final Session session,
      final String shadowSessionConnectCnt, final boolean sessionEnded) {
         if (null == jmsHandler) {
            log.warn("Failed to send CollaborationStateChange message, JMS connection doesn't exist");
            return;
         }
         log.info("Send CollaborationStateChange message");

         String ownerFullName = sessionEnded ? null : session.getUsername();
         ComponentResponse cr = AgentMessageFactory.collaborationStateChangeMessage(localIpAddress, localIp6Address,
         config.getServerPoolDn(), session, session.getShadowSessionConnectedCount(), ownerFullName,
            UNMANAGED_AGENT, session.getSessionID(), session.getShadowSessionId(),
            shadowSessionConnectCnt, session.getShadowSessionAllowedUserSids());
      jmsHandler.sendMessage(1, cr);
   }

   /**
    * The token is built from the shadow session's own auth token, with the same agent thumbprints
    * that normal session tokens carry.
    */
   public void sendStartShadowSessionResponse(final ShadowSession session, final String jmsMsgId,
                                          final String sssrId, final String sessionGuid) {
      log.info("Send sendStartShadowSessionResponse message");
      ComponentResponse cr = AgentMessageFactory.startSessionResponse (
                                  jmsMsgId, // jmsMessageId
                                  config.getServerDn(),
                                  config.getName(), // the agent name is used here
                                  config.getServerPoolDn(),
                                  sssrId,
                                  localIpAddress, localIp6Address,
                                  config.getProtocolPort(),
                                  config.getProtocol().toString(),
                                  config.getName(),
                                  generateBlastServerToken(session.getvAuthToken()),
                                  sessionGuid);
      jmsHandler.sendMessage(0, cr);
   }

   /**
    * Wraps readCertificateFromFile and turns a read error into null. The log names
    * config.getCertificatePath(), which is the path prepareBlastCertificate passes here.
    */
   private X509Certificate readX509CertFromFile(final String certPath) {
      X509Certificate cert = null;
      Path path = Paths.get(certPath);
      try {
         cert = readCertificateFromFile(path);
      } catch (IOException e) {
         log.error("Failed to read certificate: " + config.getCertificatePath());
         if (log.isDebugEnabled()) {
            log.debug("Failed to read certificate: " + config.getCertificatePath(), e);
         }
         return null;
      }
      return cert;
   }

   /**
    * Loads the certificate and key stored under alias "blast" and copies both into the Linux
    * keyring as user keys, each Base64-encoded from its string form and given keyMask permissions.
    * Returns null, leaving the certificate file as the fallback, when the keystore file is
    * missing, the keyrings cannot be initialised, or the alias has no certificate. A later failure
    * revokes both keyring names and returns null, because cert is assigned only after all four
    * keyring steps succeed.
    */
   private X509Certificate LoadBlastX509CertFromKeystore() {
      final long keyMask = 0x3f0000; // 0x3f << 16
      // Use by Blast read cert.
      String keystorePath = config.getBlastKeystorePath();
      String alias = "blast";
      X509Certificate cert = null;

      File keyStoreFile = new File(keystorePath);
      if(!keyStoreFile.exists() || !keyStoreFile.isFile()) {
         if (log.isTraceEnabled()) {
            log.trace("The Blast keystore " + keystorePath + " doesn't exist");
         }
         return null;
      }

      if(!LinuxUtilities.init_keyrings()) {
         log.error("Faild to init keyrings");
         return null;
      }

      try {
         KeyStore ks = null;
         FileBasedCertificateManager.ICertificateUtils certificateUtiles =
                  CertificateUtilsForLinuxAgent.getInstance();
         ks = certificateUtiles.readKeyStoreFromFile(keyStoreFile.toPath(),
                  config.getJmsKeystorePassword());
         if (ks == null || !certificateUtiles.hasCertificate(ks, alias)) {
            log.error("The Blast keystore " + keystorePath + " doesn't exist or have certificate");
            return null;
         }
         KeyPair kp = certificateUtiles.getKeyPairFromKeyStore(ks, alias,
                  config.getJmsKeystorePassword());
         PrivateKey key = kp.getPrivate();
         // Only the first certificate of the alias chain is stored in the keyring and returned.
         Certificate[] certs = certificateUtiles.getCertificatesFromKeystore(ks, alias);
         String encodedKey = Utils.privateKeyToString(key);
         encodedKey = Base64.getEncoder().encodeToString(encodedKey.getBytes());
         String encodedCert = Utils.certToString(certs[0]);
         encodedCert = Base64.getEncoder().encodeToString(encodedCert.getBytes());

         // load blast cert to keyrings and config it's perm
         if(!LinuxUtilities.add_key("user", config.getSslCertName(), encodedCert)) {
            throw new Exception("Faild to add blast certificate to keyrings");
         }
         if(!LinuxUtilities.keyctl_setperm("user", config.getSslCertName(), keyMask)) {
            throw new Exception("Faild to set blast certificate permission to keyrings");
         }
         // load blast key to keyrings and config it's perm
         if(!LinuxUtilities.add_key("user", config.getSslKeyName(), encodedKey)) {
            throw new Exception("Faild to add blast key to keyrings");
         }
         if(!LinuxUtilities.keyctl_setperm("user", config.getSslKeyName(), keyMask)) {
            throw new Exception("Faild to set blast key permission to keyrings");
         }
         cert = (X509Certificate)certs[0];
         log.info("Success to load blast ssl certificate from linux keyrings");
      } catch (Exception e) {
         log.error("Failed to load blast ssl certificate from linux keyrings: " + e.getMessage());
         LinuxUtilities.keyctl_revoke("user", config.getSslCertName());
         LinuxUtilities.keyctl_revoke("user", config.getSslKeyName());
      }
      return cert;
   }

   /**
    * Returns the thumbprint string for one algorithm, or null on any failure. prepareThumbprints
    * logs a null result per algorithm.
    */
   private String readThumbprint(X509Certificate cert, Thumbprint.Algorithm algorithm) {

      Thumbprint tp = null;
      try {
          tp = SslUtils.generateThumbprint(cert, algorithm);
          if (log.isDebugEnabled()) {
            log.debug("Read thumbprint: " + tp);
          }
         return tp.getThumbprint();
      } catch (Exception e) {
          log.error("Failed to generate Thumbprint: " + e.getMessage());
          if (log.isDebugEnabled()) {
            log.debug("Failed to generate Thumbprint: " + e.getMessage(), e);
          }
          return null;
      }
   }

   /**
    * Prefers the keyring copy taken from the keystore and falls back to the certificate file. The
    * keyrings flag in config records which source was used, and the thumbprints come from
    * whichever certificate was found.
    */
   private boolean prepareBlastCertificate() {
      X509Certificate cert = null;
      // Read cert from linux keyrings.
      cert = LoadBlastX509CertFromKeystore();
      if(cert == null) {
         // Read cert from file.
         cert = readX509CertFromFile(config.getCertificatePath());
         config.setKeyringsFlag(false);
      } else {
         config.setKeyringsFlag(true);
      }

      return prepareThumbprints(cert);
   }

   /**
    * Computes a thumbprint for each algorithm that SslUtils.getThumbprintAlgorithms() enables and
    * leaves the others unset. A single failed algorithm is only logged. The method fails only when
    * the certificate is null or all four thumbprints are empty. Example: with SHA-256 and SHA-384
    * enabled and SHA-384 failing, thumbprint256 is set and the method returns true.
    */
   private boolean prepareThumbprints(X509Certificate cert) {
      if (null == cert) {
         log.error("Failed to read certificate " + config.getCertificatePath());
         return false;
      }

      if (SslUtils.getThumbprintAlgorithms().contains(Thumbprint.Algorithm.SHA_1)) {
         thumbprint = readThumbprint(cert, Thumbprint.Algorithm.SHA_1);
         if (null == thumbprint) {
            log.error("Failed to generate thumbprint for certificate " + config.getCertificatePath());
         }
      }
      if (SslUtils.getThumbprintAlgorithms().contains(Thumbprint.Algorithm.SHA_256)) {
         thumbprint256 = readThumbprint(cert, Thumbprint.Algorithm.SHA_256);
         if (null == thumbprint256) {
            log.error("Failed to generate thumbprint256 for certificate " + config.getCertificatePath());
         }
      }
      if (SslUtils.getThumbprintAlgorithms().contains(Thumbprint.Algorithm.SHA_384)) {
         thumbprint384 = readThumbprint(cert, Thumbprint.Algorithm.SHA_384);
         if (null == thumbprint384) {
            log.error("Failed to generate thumbprint384 for certificate " + config.getCertificatePath());
         }
      }
      if (SslUtils.getThumbprintAlgorithms().contains(Thumbprint.Algorithm.SHA_512)) {
         thumbprint512 = readThumbprint(cert, Thumbprint.Algorithm.SHA_512);
         if (null == thumbprint512) {
            log.error("Failed to generate thumbprint512 for certificate " + config.getCertificatePath());
         }
      }

      if (StringUtils.isEmpty(thumbprint) && StringUtils.isEmpty(thumbprint256)
          && StringUtils.isEmpty(thumbprint384) && StringUtils.isEmpty(thumbprint512)) {
         log.error("All the thumbprints of " + config.getCertificatePath() + "is invalid.");
         return false;
      }
      return true;
   }

   /**
    * True only when USB is installed and either UEM or local USB is enabled. The value is reported
    * in the async notification XML.
    */
   public boolean isUsbOverVirtualChannel() {
      return config.isUsbInst() && (config.getUEMEnable() || config.isUSBLocalEnable());
   }

   public boolean isAgentDisabled() {
      return agentDisabled.get();
   }

   /*
    * Sends the asynchronous session notification over MQTT, or over JMS when MQTT is not in use.
    */
   public void sendAsyncNotification() throws Exception{
      // The protocol map holds one entry, from the configured protocol name to its configured
      // port.
      Map<String, Integer> protoMap = new HashMap<String, Integer>();
      protoMap.put(config.getProtocol().toString(), Integer.valueOf(getProtocolPort()));
      String agentType = (config.isManaged() == true ? MANAGED_AGENT : UNMANAGED_AGENT);
      AgentResponseCodes.AgentErrorCode errorCode = AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK;

      // Extra XML appended to the report. The USB element is always present, and
      // VDIAPPMODESUPPORTED is added only in singleton mode. Example: a singleton agent without
      // USB but with remote apps sends USBVIRTUALCHANNELENABLED false followed by
      // VDIAPPMODESUPPORTED true.
      StringBuilder additionalXml = new StringBuilder("   <USBVIRTUALCHANNELENABLED>");
      additionalXml.append(isUsbOverVirtualChannel());
      additionalXml.append("</USBVIRTUALCHANNELENABLED>");
      if(config.isSingletonMode()) {
         additionalXml.append("<VDIAPPMODESUPPORTED>" + config.supportRemoteApp() + "</VDIAPPMODESUPPORTED>");
      }

      // A disabled agent still reports, but with AGENT_ERR_DISABLED in place of OK.
      errorCode =  (agentDisabled.get() == true ? AgentResponseCodes.AgentErrorCode.AGENT_ERR_DISABLED : AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK );

      // The MQTT report leaves out the server and pool DNs, the addresses and the agent type. It
      // is published only when the factory returns non-empty text.
      if(mqttEnabled()) {
         String message = AgentMqttMessageFactory.asyncNotificationMessage(startTime,
                                                        config.getServerDnsName(),
                                                        protoMap,
                                                        config.getDomain(),desktopManager.getSessions(),
                                                        config.getMaxSessions(),
                                                        terminalServicesSupported,
                                                        config.getAgentBuildVersion(),
                                                        config.getAgentBuildNum(),
                                                        config.getPlatform(),
                                                        config.getOsVersionMajor(),
                                                        config.getOsVersionMinor(),
                                                        LoadBalanceHandler.loadIndex.get(),
                                                        LoadBalanceHandler.getLbPreference(),
                                                        errorCode,
                                                        additionalXml);
         if(StringUtils.isNotEmpty(message)){
            if (mqttHandler != null) {
               mqttHandler.publishSessionReport(message);
            } else {
               log.error("Failed to publish report, Mqtt connection doesn't exist");
            }
         }
         return;
      }
      // The JMS report is built as text first so that it can be logged, then wrapped with the pool
      // DN, the addresses and the agent type.
      StringBuilder sb = AgentMessageFactory.asynchronousNotificationMessageText(config.getServerDn(),
            config.getServerDnsName(),
            config.getServerPoolDn(),
            localIpAddress,
            localIp6Address,
            startTime,
            protoMap,
            config.getDomain(),desktopManager.getSessions(),
            agentType,
            config.getMaxSessions(),
            terminalServicesSupported,
            config.getAgentBuildVersion(),
            config.getAgentBuildNum(),
            config.getPlatform(),
            config.getOsVersionMajor(),
            config.getOsVersionMinor(),
            LoadBalanceHandler.loadIndex.get(),
            LoadBalanceHandler.getLbPreference(),
            errorCode,
            additionalXml);

      if (log.isDebugEnabled()) {
         log.debug("The asynchronousNotification message is: " + sb);
      }

       ComponentResponse cr = AgentMessageFactory.asynchronousNotificationMessage(config.getServerPoolDn(),
               localIpAddress, localIp6Address, agentType, sb.toString());
       if (null != jmsHandler) {
          jmsHandler.sendMessage(1, cr);
       } else {
          log.error("Failed to send message, JMS connection doesn't exist");
       }

   }

   /**
    * Sends the various state messages to the broker.
    * The agent type defaults to MANAGED_AGENT when no configuration is loaded.
    */
   public void sendDesktopControlNotification(DesktopControlNotificationType t, Session session) throws Exception{

      // MQTT takes its own path before the agent type is chosen.
      if(mqttEnabled()) {
         sendMqttDesktopControlNotification(t, session);
         return;
      }

      ComponentResponse cr = null;
      String agentType = MANAGED_AGENT;
      if( null != config ) {
         agentType = (config.isManaged() == true ? MANAGED_AGENT : UNMANAGED_AGENT);
      } else {
    	  log.info("config is null.");
      }
      List<Session> sessions = (desktopManager == null ? null : desktopManager.getSessions());
      log.info("-----SVI State: " + config.getSviState() + " USE SVI: " + config.getUseSVI());
      switch (t) {
         case CONNECTED:
            // The SVI state is inverted for the broker: getSviState() true is sent as "0" and
            // false as "1". STARTUP uses the same mapping.
            cr = AgentMessageFactory.sessionConnectedMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               session,
               sessions,
               agentType,
               config.getSviState() ? "0" : "1",
               config.getUseSVI());
            break;
         case DISCONNECTED:
            cr = AgentMessageFactory.sessionDisconnectedMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               session,
               sessions,
               agentType);
            break;
         case SESSION_ENDED:
            cr = AgentMessageFactory.sessionEndedMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               session,
               sessions,
               agentType);
            break;
         case SESSION_EXPIRED:
            cr = AgentMessageFactory.sessionExpiredMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               session,
               sessions,
               agentType);
            break;
         case SESSION_PENDING:
            cr = AgentMessageFactory.sessionPendingMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               session,
               sessions,
               agentType);
            break;
         case LB_EFFECTIVE_LOAD:
            cr = AgentMessageFactory.effectiveLoadMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               agentType,
               Integer.toString(LoadBalanceHandler.loadIndex.get()));
            break;
         case SHUTDOWN:
            cr = AgentMessageFactory.shutdownMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               agentType);
            break;
         case STARTUP:
            // On startup in a pool, a missing disconnect timeout is first written to the file as
            // "0". The startup message then reads config.getDisconnectTimeout() again.
            if( config.getServerPoolDn() != null && !config.getServerPoolDn().isEmpty() &&
               config.getDisconnectTimeout() == null) {
               config.syncDisconnectTimeoutToFile("0");
            }
            cr = AgentMessageFactory.startupMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               config.getMsMode().toString(),
               config.getDisconnectTimeout(),
               config.getBrokerPublicKeyAsString(),
               config.getBrokersAsString(),
               agentType,
               config.getSviState() ? "0" : "1",
               config.getUseSVI(),
               !config.isSingletonMode(),
               config.getRemoteConfig());
            break;
         default:
            // Types without a case here throw, and the exception reaches the caller.
            throw new Exception("Unknown Desktop Control Notification type:"+t);
      }

      if (null != jmsHandler) {
         jmsHandler.sendMessage(1, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   /**
    * Session events are published as status messages. LB_EFFECTIVE_LOAD goes out as a desktop
    * notify that carries only the load index. SHUTDOWN and STARTUP have no case here and throw.
    */
   public void sendMqttDesktopControlNotification(final DesktopControlNotificationType t, final Session session) throws Exception {
      String message = null;
      String status = null;

      List<Session> sessions = (desktopManager == null ? null : desktopManager.getSessions());
      switch (t) {
         case CONNECTED:
            status = AgentMqttMessageFactory.sessionConnectedResponse(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               session,
               sessions);
            break;
         case DISCONNECTED:
            status = AgentMqttMessageFactory.sessionDisconnectedMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               session,
               sessions);
            break;
         case SESSION_ENDED:
            status = AgentMqttMessageFactory.sessionEndedMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               session,
               sessions);
            break;
         case SESSION_EXPIRED:
            status = AgentMqttMessageFactory.sessionExpiredMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               session,
               sessions);
            break;
         case SESSION_PENDING:
            status = AgentMqttMessageFactory.sessionPendingMessage(localIpAddress,
               localIp6Address,
               config.getServerPoolDn(),
               session,
               sessions);

            break;
         case LB_EFFECTIVE_LOAD:
            message = AgentMqttMessageFactory.lbLoadIndexMessage(Integer.toString(LoadBalanceHandler.loadIndex.get()));
            if (mqttHandler != null) {
               mqttHandler.publishDesktopNotify(message);
            } else {
               log.error("Failed to publish notify, Mqtt connection doesn't exist");
            }
            return;
         default:
            throw new Exception("Unknown Desktop Control Notification type:"+t);
      }

      if (mqttHandler != null) {
         mqttHandler.publishSessionStatus(status);
      } else {
         log.error("Failed to publish status, Mqtt connection doesn't exist");
      }
   }

   /**
    * JMS reply to a disconnect request. This method does not check the transport; the MQTT reply
    * is a separate method.
    */
   public void sendDisconnectSessionResponse(final String jmsMsgId, final String id){
      ComponentResponse cr = AgentMessageFactory.disconnectSessionResponse(jmsMsgId,
                                                                           id,
                                                                           config.getServerDn(),
                                                                           config.getServerDnsName(),
                                                                           config.getServerPoolDn(),
                                                                           localIpAddress,
                                                                           localIp6Address);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   public void sendMqttDisconnectSessionResponse(final String id, final String dSpecId) {
      String cr = AgentMqttMessageFactory.disconnectSessionResponse(id, dSpecId);
      if (mqttHandler != null) {
         mqttHandler.publishSessionResponse(cr);
      } else {
         log.error("Failed to publish response, Mqtt connection doesn't exist");
      }
   }

   /**
    * Chooses the transport itself. Under MQTT the jmsMsgId is dropped, and only the request id and
    * the text are published.
    */
   public void sendErrorResponse(final String jmsMsgId, final String id, final String errorMessage){

      if(mqttEnabled()) {
         sendMqttErrorResponse(id, errorMessage);
         return;
      }

      ComponentResponse cr = AgentMessageFactory.fundamentalErrorResponse(jmsMsgId, id, errorMessage);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   public void sendMqttErrorResponse(final String id, final String errorMessage) {
      String er = AgentMqttMessageFactory.fundamentalErrorResponse(id, errorMessage);
      if (mqttHandler != null) {
         mqttHandler.publishSessionResponse(er);
      } else {
         log.error("Failed to publish response, Mqtt connection doesn't exist");
      }
   }

   public void sendMqttDisconnectErrorResponse(final String id, final String dSpecId, final String errorText) {
      String er = AgentMqttMessageFactory.disconnectErrorResponse(id, dSpecId, errorText);
      if (mqttHandler != null) {
         mqttHandler.publishSessionResponse(er);
      } else {
         log.error("Failed to publish response, Mqtt connection doesn't exist");
      }
   }

   /**
    * Unlike sendErrorResponse, this method does not check the transport; the MQTT variant follows
    * it.
    */
   public void sendSessionLockedErrorResponse(final String jmsMsgId, final String id, final String errorMessage) {
      ComponentResponse cr = AgentMessageFactory.sessionLockedErrorResponse(jmsMsgId, id, errorMessage);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   public void sendMqttSessionLockedErrorResponse(final String id, final String errorMessage) {
      String er = AgentMqttMessageFactory.sessionLockedErrorResponse(id, errorMessage);
      if (mqttHandler != null) {
         mqttHandler.publishSessionResponse(er);
      } else {
         log.error("Failed to publish response, Mqtt connection doesn't exist");
      }
   }

   /**
    * Overload that carries an error code plus the server DN, DNS name and pool DN. Unlike the text
    * overload, it has no MQTT branch.
    */
   public void sendErrorResponse(final String jmsMsgId, final String id, final AgentResponseCodes.AgentErrorCode errorCode){
      ComponentResponse cr = AgentMessageFactory.errorResponse(jmsMsgId, id, config.getServerDn(),
            config.getServerDnsName(), config.getServerPoolDn(), errorCode );
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   public void sendLogoutSessionResponse(final String jmsMsgId, final String id){
      ComponentResponse cr = AgentMessageFactory.logoutSessionResponse(jmsMsgId,
                                                                       id,
                                                                       config.getServerDn(),
                                                                       config.getServerDnsName(),
                                                                       config.getServerPoolDn(),
                                                                       localIpAddress,
                                                                       localIp6Address);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   public void sendKillSessionResponse(final String jmsMsgId, final String id) {
      ComponentResponse cr = AgentMessageFactory.killSessionResponse(jmsMsgId,
            id, config.getServerDn(), config.getServerDnsName(),
            config.getServerPoolDn(), localIpAddress, localIp6Address);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   public void sendMqttKillSessionResponse(final String id, String userDN, String dSpecId) {
      String cr = AgentMqttMessageFactory.killSessionResponse (id, userDN, dSpecId);
      if (mqttHandler != null) {
         mqttHandler.publishSessionResponse(cr);
      } else {
         log.error("Failed to publish response, Mqtt connection doesn't exist");
      }
   }

   public void sendDisableResponse(final String jmsMsgId, final String id){
      ComponentResponse cr = AgentMessageFactory.disableResponse(jmsMsgId,
            id, config.getServerDn(), config.getServerDnsName(),
            config.getServerPoolDn(), localIpAddress, localIp6Address);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   /**
    * Sends the values exactly as the caller passes them, with no token wrapping. The other
    * overload builds everything from config.
    */
   public void sendStartSessionResponse(final String jmsMsgId, final String serverDn, final String dnsName,
           final String poolDn, final String id, final String ipAddress, final String ip6Address, final int protocolPort,
           final String protocolName, final String vmName, final String serverToken, final String sessionGuid){

      ComponentResponse cr = AgentMessageFactory.startSessionResponse (
         jmsMsgId, serverDn, dnsName, poolDn, id, ipAddress, ip6Address, protocolPort,
         protocolName, vmName, serverToken, sessionGuid);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   /**
    * Fills identity, addresses and protocol from config and wraps serverToken through
    * generateBlastServerToken, so the reply carries the thumbprints. The two nulls before certData
    * are fixed in this overload.
    */
   public void sendStartSessionResponse(final String jmsMsgId, final String id, final String serverToken,
           final String sessionGuid, final Map<String, String> certData){
      ComponentResponse cr = AgentMessageFactory.startSessionResponse (
                                  jmsMsgId, // jmsMessageId
                                  config.getServerDn(),
                                  config.getServerDnsName(),
                                  config.getServerPoolDn(),
                                  id,
                                  localIpAddress, localIp6Address,
                                  config.getProtocolPort(),
                                  config.getProtocol().toString(),
                                  config.getName(),
                                  generateBlastServerToken(serverToken),
                                  sessionGuid, null, null, certData);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   /**
    * Sends both the raw serverToken and the generated protocol token. Only the IPv4 address is
    * included.
    */
   public void sendMqttStartSessionResponse(final String id, final String serverToken, final String sessionGuid,
           final Map<String, String> certData){
      String cr = AgentMqttMessageFactory.startSessionResponse(
         id,
         serverToken,
         sessionGuid,
         localIpAddress,
         config.getProtocolPort(),
         config.getProtocol().toString(),
         generateBlastServerToken(serverToken),
         certData);
      if (mqttHandler != null) {
         mqttHandler.publishSessionResponse(cr);
      } else {
         log.error("Failed to publish response, Mqtt connection doesn't exist");
      }
   }

   public void sendMessageBoxResponse(final String jmsMsgId, final String id){
      ComponentResponse cr = AgentMessageFactory.messageBoxResponse(jmsMsgId,
            id, config.getServerDn(), config.getServerDnsName(),
            config.getServerPoolDn(), localIpAddress, localIp6Address);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   public void sendMqttMessageBoxResponse(final String id) {
      String cr = AgentMqttMessageFactory.commonResponse(id);
      if (mqttHandler != null) {
         mqttHandler.publishSessionResponse(cr);
      } else {
         log.error("Failed to publish response, Mqtt connection doesn't exist");
      }
   }

   /**
    * Always reports AGENT_ERR_OK; failures are reported through the error responses instead.
    */
   public void sendStartProcessResponse(final String jmsMsgId, final String id) {
      ComponentResponse cr = AgentMessageFactory.startProcessResponse(jmsMsgId,
            config.getServerDn(), config.getServerDnsName(),
            config.getServerPoolDn(), id, localIpAddress, localIp6Address,
            AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   public void sendSessionCommandsMqttResponse(final String id, final String command) {
      if (mqttHandler != null) {
         mqttHandler.publishSessionResponse(AgentMqttMessageFactory.sessionCommandsResponse(id, command));
      } else {
         log.error("Failed to publish response, Mqtt connection doesn't exist");
      }
   }

   /**
    * Always reports AGENT_ERR_OK, like the start-process reply.
    */
   public void sendConfigureSessionResponse(final String jmsMsgId, final String id) {
      ComponentResponse cr = AgentMessageFactory.configureSessionResponse(
              jmsMsgId,
              config.getServerDn(),
              config.getServerDnsName(),
              config.getServerPoolDn(),
              id,
              localIpAddress, localIp6Address,
              AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   /**
    * Always reports the certificate as stored, by passing true.
    */
   public void sendStoreSessionCertificateResponse(final String jmsMsgId) {
      ComponentResponse cr = AgentMessageFactory.storeSessionCertificateResponse(
              jmsMsgId,
              config.getServerDn(),
              config.getServerDnsName(),
              config.getServerPoolDn(),
              localIpAddress, localIp6Address,
              true);
      if (null != jmsHandler) {
         jmsHandler.sendMessage(0, cr);
      } else {
         log.error("Failed to send message, JMS connection doesn't exist");
      }
   }

   public void sendMqttStoreSessionCertificateResponse(final String id) {
      String cr = AgentMqttMessageFactory.commonResponse(id);
      if (mqttHandler != null) {
         mqttHandler.publishSessionResponse(cr);
      } else {
         log.error("Failed to publish response, Mqtt connection doesn't exist");
      }
   }

   /**
    * Events need JMS. Exceptions from the send are logged rather than thrown, so a failed event
    * does not interrupt the caller.
    */
   public void sendAgentEvent(final AgentEventFactory.AgentEventType eventType, final Session session) {
      if (null == jmsHandler) {
         log.warn("Failed to send event, JMS connection doesn't exist");
         return;
      }
      try {
         jmsHandler.sendEvent(eventType, config.getName(),
                             config.getServerPoolDn(), config.getServerDn(),
                             session);
      } catch (Exception e) {
         log.error("Failed to send agent event, " + Utils.printExceptionStack(e));
      }
   }

   /**
    * Transport is a latch. The first call moves it from "none" to the given value, a call with the
    * current value succeeds, and any other change fails. Example: none to jms succeeds, jms to jms
    * succeeds, and jms to mqtt returns false and keeps "jms". The comparison ignores case.
    */
   public boolean setTransport(final String value) {
      if(StringUtils.equalsIgnoreCase(transport, value)) {
         return true;
      }
      if (StringUtils.equalsIgnoreCase(transport, "none")) {
         transport = value;
         return true;
      }
      log.error("Failed to set transport to " + value);
      return false;
   }

   public String getTransport() {
      return transport;
   }

   public boolean mqttEnabled() {
      return StringUtils.equalsIgnoreCase(transport, "mqtt");
   }

   /**
    * Switching to MQTT shuts down every JMS path: the machine-id monitor on managed agents, the
    * async JMS starter, and the JMS handler itself. If the latch refuses the change, nothing is
    * stopped.
    */
   public boolean setTransportToMqtt() {
      if (!setTransport("mqtt")) {
         return false;
      }

     if(config.isManaged()) {
       stopMonitorMachineIdProcess();
      }
      if (asyncStartJmsHandler != null) {
         asyncStartJmsHandler.stop();
      }
      stopJms();
      return true;
   }

   /**
    * Called by startJms after the STARTUP message. If the change is refused, MQTT keeps running
    * and startJms still returns true.
    */
   public boolean setTransportToJMS() {
      if(!setTransport("jms")) {
         return false;
      }
      stopMqtt();
      return true;
   }

   /**
    * Starts the IPC service when it is enabled and polls 120 times at 500 ms intervals, up to 60
    * seconds, for it to become active. With IPC disabled it reports success without starting
    * anything.
    */
   private boolean startIpcServer() {
      if (config.isIPCEnabled()) {
         IpcServer.getInstance().startService();

         int retry = 30 * 4;
         int intervalMSec = 500;
         while (retry-- > 0) {
            if (IpcServer.getInstance().isActive()) {
               return true;
            }
            try {
               Thread.sleep(intervalMSec);
            } catch (InterruptedException e) {
               log.debug("sleep interrupted when start IPC server.");
            }
         }
         if (!IpcServer.getInstance().isActive()) {
            log.error("Start IPC server timeout.");
         }
         return IpcServer.getInstance().isActive();
      }
      return true;
   }

   private void stopIpcServer() {
      IpcServer server = IpcServer.getInstance();
      if (config.isIPCEnabled()) {
         server.stopService();
      }
   }

   /**
    * Returns the known address for the configured family at once. Otherwise it retries
    * Utils.getFilteredIPAddress while running is true, with a growing wait: 1 s for the first 60
    * tries (60,000 ms counted), then 3 s, 5 s, 7 s. Each later try adds 2 s times the whole
    * minutes counted, until the wait reaches at least 60 s. It returns an empty value if stop
    * clears running first.
    */
   private String getLocalFilteredIPAddress(String subnet) {
      int waitTimeLimit = 60 * 1000;
      int waitTimeInterval = 1 * 1000;
      int waitTimeCnt = 0;

      String ip = config.useIPv6() ? localIp6Address : localIpAddress;
      while (StringUtils.isEmpty(ip) && running.get()) {
         ip = Utils.getFilteredIPAddress(subnet, config.useIPv6());
         if (StringUtils.isEmpty(ip)) {
            log.error("Failed to get IP address.");
            if (waitTimeInterval < waitTimeLimit) {
               waitTimeInterval += (waitTimeCnt / waitTimeLimit) * 2000;
               waitTimeCnt += waitTimeInterval;
            }
            try {
               Thread.sleep(waitTimeInterval);
            } catch (InterruptedException interrupt) {
               if (log.isDebugEnabled()) {
                  log.debug("Interrupted while sleeping for get IP address.");
               }
            }
         }
      }

      return ip;
   }

   /**
    * Looks up only the family that config selects. For IPv4, the -s subnet takes precedence over
    * the config subnet. An address already held in the static fields is kept. Both known addresses
    * are logged.
    */
   private void filterIPAddress() {
      if (config.useIPv6()) {
         if (StringUtils.isEmpty(paramSubnet6)) {
            paramSubnet6 = config.getSubnet6();
         }
         if (StringUtils.isEmpty(localIp6Address)) {
            localIp6Address = getLocalFilteredIPAddress(paramSubnet6);
         }
      } else {
         if (StringUtils.isEmpty(paramSubnet)) {
            paramSubnet = config.getSubnet();
         }
         if (StringUtils.isEmpty(localIpAddress)) {
            localIpAddress = getLocalFilteredIPAddress(paramSubnet);
         }
      }

      if (StringUtils.isNotEmpty(localIpAddress)) {
         log.info("Using address ipv4:" + localIpAddress);
      }
      if (StringUtils.isNotEmpty(localIp6Address)) {
         log.info("Using address ipv6:" + localIp6Address);
      }
   }

   /**
    * Order matters. running is set first so that the address wait can run. Config load, SSL and
    * the JMS certificate manager come before any JMS handler. JMS comes up before the blast
    * certificate is prepared, and the desktop manager, monitors, IPC server and helper processes
    * follow. A false return makes main call stop, which undoes the parts already started.
    */
   private boolean start() {
      log.info("Starting agent version " + Version.getVersion() + " build " + Version.getBuild());
      running.set(true);
      // A config that fails to load ends this attempt, and main retries with a fresh instance 5
      // seconds later.
      if (!config.load()) {
         log.error("Failed to load agent configuration");
         return false;
      }

      Utils.printSecurityProviderInfo();

      config.configureSSL();

      // clean old uem config before start desktop.
      UEMNonPersistentConfig.cleanUEMConfigFolder();
      if(config.getUEMEnable()) {
         if (!config.mountUEMFolder()) {
            log.error("Fail to mount UEM folder.");
         }
      }

      //filter IP address
      if (!config.isConsoleMode()) {
         // In console mode the lookup is left to AsyncStartJmsHandler, which is only created for
         // an unmanaged agent with brokers configured.
         filterIPAddress();
      }

      if (!config.isSsoInstalled()) {
         log.info("SSO isn't installed");
      }

      if (log.isDebugEnabled()) {
         log.debug("Initialising JMS Certificate Manager from directory " +
            config.getJmsKeystoreDirectory());
      }
      // The certificate manager must hold the keystore before any JMS handler starts below, so a
      // failure here ends the attempt.
      try {
         FileBasedCertificateManager.getInstance().initialise(
               config.getJmsKeystorePassword());
         FileBasedCertificateManager.getInstance().readFromDirectory(
               config.getJmsKeystoreDirectory());
      } catch (Exception e) {
         log.error("Failed to initialise JMS Certificate Manager: " + e.getMessage());
         if (log.isDebugEnabled()) {
            log.debug("Failed to initialise JMS Certificate Manager: " + e.getMessage(),
                     e);
         }
         return false;
      }

      // The app scanner runs synchronously here, with its 20-second limit, before JMS is up.
      if(config.supportRemoteApp()) {
         runAppScanner(false);
      }

      System.setProperty(SIMULATED_AGENT_PROPERTY, "1");

      if (config.isConsoleMode()) {
        UserSidUtils.getInstance().initialize(config.getName(), config.getFqdnDomain(), config.getDomainController());
      }

      // Managed agents get JMS either directly, in component-test or VADC mode, or later from
      // UpdateMachineId once the machine-id monitor delivers an id; a JMS failure here is only
      // logged. Unmanaged agents start JMS only when brokers are configured, and a synchronous
      // failure ends the attempt.
      if (config.isManaged()) {
         String runOnceScript = config.getRunOnceScript();
         String originHostName = config.getHostName();
         String runOnceScriptTimeout = config.getRunOnceScriptTimeout();
         // The hostname monitor runs only while config.getRunonce() is false and both the script
         // and the original host name are non-empty. It blocks start for up to the script timeout.
         if (config.getRunonce() == false && runOnceScript != null &&
            runOnceScript.isEmpty() == false && originHostName != null &&
            originHostName.isEmpty() == false) {
            startMonitorHostNameProcess(runOnceScript, originHostName,
               runOnceScriptTimeout);
         }

         if(Boolean.parseBoolean(System.getProperty("componentTest.enable", "false")) ||
               config.isVADCInstalled()) {
            try {
               startJms();
            } catch (Exception e) {
               if (config.isVADCInstalled()) {
                  log.error("Failed to start VADC JMS.");
               } else {
                  log.error("Failed to start Automation Test JMS.");
               }
            }
         } else {
            log.info("Starting monitor machine id");
            startMonitorMachineIdProcess();
            updateMachineIdHandler = new UpdateMachineIdHandler();
            updateMachineIdHandler.start(this);
         }
      } else {
         log.info("unmanaged agent start jms during standalone startup");
         String brokers = config.getBrokersAsString();
         if (brokers == null || brokers.isEmpty()) {
            log.info("brokers is empty, don't start jms, waiting for updating.");
         } else {
            log.info("Starting JMS");
            if (config.isConsoleMode()) {
               // In console mode, JMS startup moves to a retrying thread, so start does not wait
               // for the address lookup or for JMS.
               asyncStartJmsHandler = new AsyncStartJmsHandler();
               asyncStartJmsHandler.start(this);
            } else {
               if(!startJms()) {
                  log.error("Failed to start JMS");
                  return false;
               }
            }
         }
      }

      // Without a usable certificate there are no thumbprints for session tokens, so the attempt
      // fails even if JMS is already running. main then calls stop, which shuts JMS down.
      if (!prepareBlastCertificate()) {
         return false;
      }

      desktopManager = new DesktopManager(this);
      desktopManager.start();

      if (config.isSsoInstalled() && config.isEnableSSO()) {
         SsoHandler ssoHandler = SsoHandler.GetInstance();
         try {
            ssoHandler.start(config.getPlatform(), config.getOsVersionMajor(), config.getOsVersionMinor(),
                  config.isTrueSsoInstalled(), config.getSsoUserFormat(), config.getScriptSsoConfigDesktopType());
         } catch (Exception e) {
            log.error("Failed to start sso handler. " + e.getMessage());
         }
      }

      log.info("Starting monitor network");
      // Start the network monitor
      networkMonitor = new NetworkMonitor();
      networkMonitor.start(config, localIpAddress, localIp6Address, this);

      // A helpdesk plugin that fails to start turns the feature off in config, so later helpdesk
      // requests get the not-enabled error.
      if (config.isHelpDeskEnabled()) {
         if (!HelpdeskPlugin.start()) {
            log.warn("Start Helpdesk feature failed, disable it.");
            config.setHelpDeskFlag(false);
         }
      }

      logLevelHandler = LogLevelHandler.getInstance();

      // A failed IPC start ends the attempt before either helper process is launched.
      if (!startIpcServer()) {
         log.error("Failed to start IPC Server");
         return false;
      }
      startDesktopDaemonProcess();
      startBlastServerProcess();

      // The MQTT handler is created last and receives this agent as its callback target.
      mqttHandler = new MqttHandler(this);
      mqttHandler.startup();
      return true;
   }

   /**
    * Runs only when SVI is used and failed clones are set to be deleted. It builds a connected
    * console session for root and sends CONNECTED, AGENT_CONNECTED, SESSION_ENDED and AGENT_ENDED
    * for it, in that order. A failure skips the remaining sends and is logged.
    */
   private void deleteClonedMachine(){
      if (this.config.getUseSVI() && this.config.isDelFailedClonedVM()) {
           Session session=new Session("",
                               "",
                               "root",
                               "LOCALHOST",
                               "",
                               "",
                               config.getServerDn(),
                               Protocol.CONSOLE,
                               SessionType.DESKTOP,
                               /*extendedTimeout*/0,
                               "",/*timeout tw tm td*/
                               "",/*clientID*/
                               /*tunnel protocol parameters*/ null,
                               /*tunnel*/ null);
           session.setStateConnected();

           log.error("Destroy cloned VM");
           try {
              sendDesktopControlNotification(DesktopControlNotificationType.CONNECTED, session);
              sendAgentEvent(AgentEventFactory.AgentEventType.AGENT_CONNECTED, session);
              sendDesktopControlNotification(DesktopControlNotificationType.SESSION_ENDED, session);
              sendAgentEvent(AgentEventFactory.AgentEventType.AGENT_ENDED, session);
           } catch (Exception e) {
              log.error("Failed to send AGENT_END event", e);
           }
      }
   }

   private boolean startJms() {
      return startJms(false);
   }

   /**
    * Picks the handler type: the component-test handler, a class loaded from the VADC jar, or the
    * standard JMSHandler. After startup, it installs the handler only if none exists, sends
    * STARTUP, switches the transport to JMS and emits AGENT_STARTUP. It returns false and shuts
    * the new handler down when another handler is already installed, or when isUpdateMachineId is
    * set and the caller is not the machine-id monitor thread.
    */
   private boolean startJms(boolean isUpdateMachineId) {
      // open SSL
      config.configureSSL();

      JMSHandler handler = null;
      // The component-test and VADC handlers switch mock JMS on in the message factory; the
      // standard handler switches it off.
      if (Boolean.parseBoolean(System.getProperty("componentTest.enable", "false"))) {
         AgentMessageFactory.setMockJms(true);
         handler =  new AutomationJMSHandler(this);
      } else if(config.isVADCInstalled()) {
         File fileJar = new File(VADC_JAR_PATH);
         if(!fileJar.exists()) {
            log.error(VADC_JAR_PATH + " doesn't exist.");
            return false;
         }

         AgentMessageFactory.setMockJms(true);

         // The jar is loaded with the context class loader as its parent, so the loaded class
         // resolves JMSHandler through it. Its constructor must take a JMSHandlerAgent.
         ClassLoader parentClassLoader = Thread.currentThread().getContextClassLoader();
         try {
            URL vadcUrl = new URL("file:" + VADC_JAR_PATH);
            URLClassLoader vadcClassLoader = new URLClassLoader(new URL[] { vadcUrl }, parentClassLoader);
            Class<?> vadcClass = vadcClassLoader.loadClass("com.vmware.vdi.agent.vadc.XmlApiJmsHandler");

            handler = (JMSHandler) vadcClass.getDeclaredConstructor(JMSHandler.JMSHandlerAgent.class).newInstance(this);
         } catch (Exception e) {
            log.error("Failed to load "+ VADC_JAR_PATH +", error: " + Utils.printExceptionStack(e));
            return false;
         }
      } else {
         AgentMessageFactory.setMockJms(false);
         handler = new JMSHandler(this);
      }


      AsyncSessionReportGenerator generator = new AsyncSessionNotifier(this, config.getAsyncInitialDelay());

      // This needs to be done before making any connections
      config.setEncryptionKey(handler.getSecKeyPair());

      log.debug("Starting jmsHandler.");
      boolean updateMachineIdMonitorInterrupted = false;
      try {
         handler.startup(config.getPrivateKeyAsString(),
                  config.getBrokerPublicKeyAsString(),
                  config,
                  generator);
         // A call of startJms(true) from a thread other than the one UpdateMachineIdHandler
         // reports is treated as interrupted, and the new handler is discarded below.
         if (isUpdateMachineId && updateMachineIdHandler != null) {
            long threadId = Thread.currentThread().getId();
            if (updateMachineIdHandler.getUpdateMachineIdMonitorThreadId() != threadId){
               updateMachineIdMonitorInterrupted = true;
            }
         }
      } catch (Exception e) {
         log.error("Failed to start JMS");
         if (log.isDebugEnabled()) {
            log.debug("Failed to start JMS", e);
         }
         return false;
      }

      if (!updateMachineIdMonitorInterrupted) {
         // The check and the install run under the agent monitor, the same lock stopJms holds
         // while clearing the field. Two concurrent starters therefore leave one handler, and the
         // loser shuts its own handler down.
         synchronized(this) {
            if (jmsHandler != null) {
               log.debug("the jms handler already exist.");
               handler.shutdown();
               return false;
            } else {
               jmsHandler = handler;
            }
         }

         // The customize script runs to completion here, blocking startJms. Its exit value decides
         // whether deleteClonedMachine is called further down.
         if (config.getUseSVI()) {
            startCustomizeClonedMachineProcess();
         }

         try {
            sendDesktopControlNotification(DesktopControlNotificationType.STARTUP, null);
         } catch (Exception e) {
            log.error("Failed to create STARTUP message");
            if (log.isDebugEnabled()) {
               log.debug("Failed to create STARTUP message", e);
            }
            // A failed STARTUP message leaves the new handler installed but still returns false.
            return false;
         }

         setTransportToJMS();

         try {
            jmsHandler.sendEvent(AgentEventFactory.AgentEventType.AGENT_STARTUP, config.getName(),
                                 config.getServerPoolDn(), config.getServerDn(),
                                 null);
         } catch (Exception e) {
            log.error("Failed to send AGENT_STARTUP event", e);
         }

         if (isCustomizeClonedMachineFailed) {
            deleteClonedMachine();
         }

         return true;
      } else {
         log.debug("Failed to start JMS, UpdateMachineIdMonitorThread timeout.");
         handler.shutdown();
         return false;
      }
   }

   /**
    * Clears running and startDone first so that loops and request handling wind down. It then
    * stops the components, roughly in reverse of start, and writes new JMS certificates back to
    * the keystore directory. It tries the config load lock without blocking; if another thread
    * holds it, stop sleeps 2 seconds and carries on without it. Only when this thread holds the
    * lock at the end is the agent marked shut down and the lock released.
    */
   private void stop() {
      log.info("Stopping agent");
      running.set(false);
      Lock loadConfLock = config.getLoadConfLock();
      try {
        if (loadConfLock != null && !loadConfLock.tryLock()) {
           Thread.sleep(2000);
        }
      } catch (Exception e) {
          log.error("Failed to the load config lock. " + e.getMessage());
      }
      startDone.set(false);

      if(config.getUEMEnable()) {
         config.unmountUEMFolder();
      }
      if (desktopManager != null) {
         desktopManager.stop();
      }
      if (networkMonitor != null) {
         networkMonitor.stop();
      }
      if(config.getUseSVI()) {
         stopCustomizeClonedMachineProcess();
      }

      if(config.isManaged()) {
         stopMonitorMachineIdProcess();
      }
      if (asyncStartJmsHandler != null) {
          asyncStartJmsHandler.stop();
      }
      if (lbHandler != null) {
         lbHandler.stop();
         lbHandler = null;
      }
      // The helper processes are told to exit while the IPC server is still running. The IPC
      // server stops only after JMS and MQTT.
      stopBlastServerProcess();
      stopDesktopDaemonProcess();
      stopSessionRecorderProcess();
      stopMonitorHostNameProcess();

      // stopJms still sends SHUTDOWN and AGENT_SHUTDOWN, so it runs while config and the addresses
      // are still intact.
      stopJms();
      stopMqtt();
      stopIpcServer();

      if (config.isConsoleMode()) {
        UserSidUtils.getInstance().uninitialize();
      }

      if (HelpdeskPlugin.isStarted()) {
         HelpdeskPlugin.stop();
      }

      // Clean the UEM policy
      if (config.getUEMEnable()) {
         config.cleanUEMPolicy();
      }

      // Write any new certificates to the directory
      try {
         FileBasedCertificateManager.getInstance().writeToDirectory(config.getJmsKeystoreDirectory());
      } catch (Exception e) {
         log.error("Failed to write to JMS Keystore directory");
         if (log.isDebugEnabled()) {
            log.debug("Failed to write to JMS Keystore directory", e);
         }

      }
      try{
        // isHeldByCurrentThread guards the unlock, so a lock that tryLock did not obtain is left
        // alone.
        if(loadConfLock != null && ((ReentrantLock)loadConfLock).isLocked() && ((ReentrantLock)loadConfLock).isHeldByCurrentThread()) {
           if(config != null) {
            config.SetAgentShutDown(true);
            log.info("Setting the agent to stopped status.");
           }
           loadConfLock.unlock();
        }
      }catch(IllegalMonitorStateException e){
        log.error("Current thread does not hold the load config lock.");
      }
      log.info("Agent Stopped.");
   }

   /**
    * Runs the configured scanner script with -d iconDir and -f xmlPath, either synchronously with
    * a 20-second limit or, when async is set, as a process launched by the desktop daemon over
    * IPC. Nothing runs without remote-app support or a configured script. A missing icon directory
    * or XML path is logged as an error. The method is synchronized on the agent, so scans never
    * overlap.
    */
   private synchronized void runAppScanner(final boolean async) {
      String scriptRunAppScanner = config.getScriptRunAppScanner();
      String iconDir = config.getAppIconDir();
      String xmlPath = config.getAppXmlFile();
      if(!config.supportRemoteApp()) {
         return;
      }

      if (scriptRunAppScanner == null || scriptRunAppScanner.isEmpty()) {
         log.warn("No run appScanner script configured.");
         return;
      }
      if (iconDir == null || iconDir.isEmpty() ||
         xmlPath == null || xmlPath.isEmpty()) {
         log.error("Failed to run appScanner for in-correct icon or xml para.");
         return;
      }

      if (log.isDebugEnabled()) {
         log.debug("Start appScanner");
      }

      List<String> params = new ArrayList<String>();
      params.add("-d");
      params.add(iconDir);
      params.add("-f");
      params.add(xmlPath);
      if (!async) {
         try {
            List<String> commandLine = new ArrayList<String>();
            commandLine.add(scriptRunAppScanner);
            commandLine.addAll(params);
            boolean runScriptFinish = LinuxUtilities.runScript(commandLine,
               "appScanner", true, 20 * 1000);
            if (runScriptFinish) {
               log.info("Run appScanner script finish");
            } else {
               log.error("Run appScanner script timeout");
            }
         } catch (Exception e) {
            log.error("Failed to run appScanner script, error: " +
                      Utils.printExceptionStack(e));
         }
      } else {
         // Run appScanner through the desktop daemon
         DesktopDaemonIPCHandler.sendStartProcessRequest(0, -1, 0, "appScanner",
            scriptRunAppScanner, params, null, false);
      }
   }

   /**
    * Rescans before reading, so the list reflects the scanner's latest output. The method is
    * synchronized, so concurrent list and verify requests run one at a time; they also share the
    * agent monitor with the blocks in startJms, stopJms and stopMqtt.
    */
   private synchronized void handleListApplications(final ListApplicationsRequest lar) throws Exception
   {
      List<InstalledApplication> appList = new ArrayList<InstalledApplication>();
      Map<String, Icon> iconList = new HashMap<String, Icon>();

      //Run the appScanner synchronously before listing applications
      runAppScanner(false);

      appMgr.GetApplicationList(appList, iconList);

      // The reply goes back on the transport the request came in on. An empty MQTT response
      // becomes an error reply.
      if (lar.isMqttRequest) {
         String response = AgentMqttMessageFactory.listApplicationResponse(lar.id, appList, iconList);
         if (StringUtils.isNotEmpty(response)) {
            if (mqttHandler != null) {
               mqttHandler.publishSessionResponse(response);
            } else {
               log.error("Failed to publish response, Mqtt connection doesn't exist");
            }
         } else {
            sendMqttErrorResponse(lar.id, "Failed to list applications");
         }
      } else {
         ComponentResponse cr = AgentMessageFactory.listApplicationsResponse(lar.jmsMessageId, config.getServerDn(),
               config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, appList, iconList);
         jmsHandler.sendMessage(0, cr);
      }
   }

   /**
    * JMS only. The reply lists the verified applications next to the executables that were asked
    * about.
    */
   private synchronized void handleVerifyApplications(final VerifyApplicationsRequest var) throws Exception
   {
      //We need to run the appScanner synchronously for verifying applications
      runAppScanner(false);

      List<InstalledApplication> appList = appMgr.verifyApplications(var.applicationExecutables);

      ComponentResponse cr = AgentMessageFactory.verifyApplicationsResponse(var.jmsMessageId, config.getServerDn(),
         config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, appList, var.applicationExecutables);
      jmsHandler.sendMessage(0, cr);
   }

   /**
    * Looks icons up by hash and replies on the request's transport. An empty MQTT response becomes
    * an error reply.
    */
   private void handleGetIcon(final GetIconsRequest gir) throws Exception
   {
      List<Icon> iconList = appMgr.getIcons(gir.iconHashes);
      if (gir.isMqttRequest) {
         String response = AgentMqttMessageFactory.getIconsResponse(gir.id, iconList);
         if (StringUtils.isNotEmpty(response)) {
            if (mqttHandler != null) {
               mqttHandler.publishSessionResponse(response);
            } else {
               log.error("Failed to send message, Mqtt connection doesn't exist");
            }
         } else {
            sendMqttErrorResponse(gir.id, "Failed to get icons");
         }
      } else {
         ComponentResponse cr = AgentMessageFactory.getIconsResponse(gir.jmsMessageId, config.getServerDn(),
               config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, iconList, null);
         jmsHandler.sendMessage(0, cr);
      }
   }

   /**
    * JMS only. Returns the icons found for one file path.
    */
   private void handleGetIconsForFile(final GetIconsForFileRequest giffr) throws Exception
   {
      List<Icon> iconList = appMgr.getIconsForFile(giffr.path);
      ComponentResponse cr = AgentMessageFactory.getIconsForFileResponse(giffr.jmsMessageId, config.getServerDn(),
            config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, iconList, null);
      jmsHandler.sendMessage(0, cr);
   }

   /**
    * Runs MonitorHostname.sh synchronously. It passes -p with the script and -h with the host when
    * these are non-blank, and -t with the timeout in seconds, which defaults to "120" when null or
    * blank. The wait is the timeout times 1000 ms, and a timeout is logged at info level only. A
    * non-numeric timeout throws in parseLong and is logged like any other start error.
    */
   private void startMonitorHostNameProcess(String scriptPath, String hostName,
               String runOnceScriptTimeout) {
      try {
         log.info("Starting Monitor Host name Process");
         List<String> params = new ArrayList<String>();
         params.add("/usr/lib/vmware/viewagent/bin/MonitorHostname.sh");
         if (scriptPath != null) {
            scriptPath = scriptPath.trim();
            if (!scriptPath.isEmpty()) {
               params.add("-p");
                params.add(scriptPath);
            }
         }

         if (hostName != null) {
            hostName = hostName.trim();
            if (!hostName.isEmpty()) {
               params.add("-h");
               params.add(hostName);
            }
         }
         final String timeout = "120";
         if (runOnceScriptTimeout == null) {
            // if not set, default to 120 seconds.
            runOnceScriptTimeout = timeout;
         } else {
            runOnceScriptTimeout = runOnceScriptTimeout.trim();
            if (runOnceScriptTimeout.isEmpty()) {
               runOnceScriptTimeout = timeout;
            }
         }
         params.add("-t");
         params.add(runOnceScriptTimeout);

         // Use a sync way to start this script.
         long interval = Long.parseLong(runOnceScriptTimeout);
         boolean ret = LinuxUtilities.runScript(params, " Monitor Host name Process",true, interval * 1000);
         if (!ret) {
             log.info("Runonce script timeout in " + runOnceScriptTimeout );
         }
      }
      catch(Throwable t) {
         log.error("Error starting monitor Host name process." + t.getMessage());
      }
   }

    /**
     * Destroys the process held in monitorHostName, if there is one, and clears the field.
     */
    private void stopMonitorHostNameProcess() {
      log.debug("Stopping Monitor Host name Process");
      if(monitorHostName != null) {
         monitorHostName.destroy();
         monitorHostName = null;
         log.info("Destroy the monitor host name sub process.");
      }
   }

   /**
    * Builds the command line once per instance, and later calls reuse the saved handler.
    * Multi-session mode adds the proxy path, the port, -m, the cipher, curve and protocol lists,
    * and the keyring names when keyrings are enabled. IPv6 adds -i in either mode. A missing
    * program path is only logged.
    */
   private void startBlastServerProcess() {
      log.info("Start Blast Server Process");
      String programPath = config.getProgramBlastServer();
      if (programPath == null || programPath.isEmpty()) {
         log.error("Failed to start blast server, miss program path");
         return;
      }
      try {
         if (blastServerHandler == null) {
            List<String> params = new ArrayList<String>();
            params.add(programPath);
            if (!config.isSingletonMode()) {
               params.add("-p");
               params.add("/usr/lib/vmware/viewagent/VMwareBlastServer/BlastProxy");

               params.add("-t");
               params.add(Integer.toString(config.getProtocolPort()));

               params.add("-m");
               params.add("-C");
               params.add(config.getSslCiphers());

               params.add("-c");
               params.add(config.getTlsCurves());

               params.add("-P");
               params.add(config.getSslProtocols());

               // Pass the keyring names of the ssl certificate and key
               if (config.isKeyringsEnabled()) {
                  params.add("-k");
                  params.add(config.getSslCertName());
                  params.add("-K");
                  params.add(config.getSslKeyName());
               }
            }

            if (config.useIPv6()) {
               params.add("-i");
            }
            blastServerHandler = new ProgramHandler("BlastServer", params, true);
         }
         blastServerHandler.start(serviceSharedTimer, 60, 10);
      }
      catch(Throwable t) {
         log.error("Failed to start blast server process." + t.getMessage());
      }
   }

   /**
    * Sends the exit request over IPC first, then stops the ProgramHandler if one exists.
    */
   private void stopBlastServerProcess() {
      log.debug("Stopping Blast Server Process");
      BlastIPCHandler.sendExitServerRequest(0);
      if (blastServerHandler != null) {
         blastServerHandler.stop(30);
      }
   }

   /**
    * Flags: -e when isVmwMemEnabled() is false, -g when the greeter is disabled, and -s when SSO
    * is not installed or not enabled. Multi-session mode adds -m with buffer:max, for example
    * "2:50" for a buffer of 2 and 50 sessions.
    */
   private void startDesktopDaemonProcess() {
      log.info("Start Desktop Daemon Process");
      String programPath = config.getProgramDesktopDaemon();
      if (programPath == null || programPath.isEmpty()) {
         log.error("Failed to start desktop daemon, miss program path");
         return;
      }
      try {
         if (desktopDaemonHandler == null) {
            List<String> params = new ArrayList<String>();
            params.add(programPath);
            if (!config.isVmwMemEnabled()) {
               params.add("-e");
            }
            if (!config.isVmwGreeterEnabled()) {
               params.add("-g");
            }
            if (!config.isSingletonMode()) {
               params.add("-m");
               params.add(config.getMaxSessionsBuffer()+":"+config.getMaxSessions());
            }
            if (!config.isSsoInstalled() || !config.isEnableSSO()) {
               params.add("-s");
            }
            desktopDaemonHandler = new ProgramHandler("DesktopDaemon", params, true);
         }
         desktopDaemonHandler.start(serviceSharedTimer, 60, 10);
      }
      catch(Throwable t) {
         log.error("Failed to start desktop daemon process." + t.getMessage());
      }
   }

   /**
    * Only sends the exit request over IPC; no ProgramHandler is kept for the session recorder.
    */
   private void stopSessionRecorderProcess(){
      log.debug("Stopping Session Recorder Process.");
      SessionRecorderIPCHandler.sendExitRecorderRequest(0);
   }

   /**
    * Same order as for the blast server: the exit request over IPC, then the ProgramHandler stop.
    */
   private void stopDesktopDaemonProcess() {
      log.debug("Stopping Desktop Daemon Process");
      DesktopDaemonIPCHandler.sendExitServerRequest(0);
      if (desktopDaemonHandler != null) {
         desktopDaemonHandler.stop(30);
      }
   }

   /**
    * Launches GetMachineId.sh and returns without waiting. The Process is kept so that
    * stopMonitorMachineIdProcess can destroy it.
    */
   private void startMonitorMachineIdProcess() {
      try {
         log.info("Starting Monitor Machine id Process");
         monitorMachineIdProcess= Runtime.getRuntime().exec("/usr/lib/vmware/viewagent/bin/GetMachineId.sh");
      }
      catch(Throwable t) {
         log.error("Error starting monitor login user process." + t.getMessage());
      }
   }

    /**
     * Also stops UpdateMachineIdHandler when one exists. It is called from stop and from
     * setTransportToMqtt on managed agents.
     */
    private void stopMonitorMachineIdProcess() {
      log.debug("Stopping Monitor machine id Process");
      if(monitorMachineIdProcess != null) {
         monitorMachineIdProcess.destroy();
         monitorMachineIdProcess = null;
         log.info("Destroy the monitor login user sub process.");
      }
      if (updateMachineIdHandler != null) {
         updateMachineIdHandler.stop();
      }
   }

   /**
    * Runs CustomizeClonedMachine.sh and blocks until it exits. Meanwhile the Process is stored, so
    * stopCustomizeClonedMachineProcess can destroy it from another thread. A nonzero exit is
    * logged, and only exit value 13 marks customization as failed for startJms. The null check
    * skips a second launch while one is still running.
    */
   private void startCustomizeClonedMachineProcess() {
      try {
         log.info("Starting customize cloned machine process.");
         if(customizeClonedMachineProcess== null)
         {
            customizeClonedMachineProcess = Runtime.getRuntime().exec("/usr/lib/vmware/viewagent/bin/CustomizeClonedMachine.sh");
            int exitVal = customizeClonedMachineProcess.waitFor();
            if(exitVal != 0) {
               log.error("Failed to execute customize cloned machine script, error: " + exitVal);
               if(exitVal == 13) {
                  isCustomizeClonedMachineFailed = true;
               }
            }
            customizeClonedMachineProcess = null;
         }
      }
      catch(Throwable t) {
         log.error("Error starting customize cloned machine process." + t.getMessage());
      }
   }

   private void stopCustomizeClonedMachineProcess() {
      log.debug("Stopping customize cloned machine process");
      if (customizeClonedMachineProcess != null) {
         customizeClonedMachineProcess.destroy();
         customizeClonedMachineProcess = null;
         log.info("Destroy customize cloned machine process.");
      }
   }

   /**
    * Sends SHUTDOWN and AGENT_SHUTDOWN while the handler is still in place, because both sends go
    * through it. Failures there are logged and the shutdown continues. The handler is shut down
    * and cleared under the agent monitor, which pairs with the install in startJms.
    */
   private void stopJms() {
      if (null != jmsHandler) {
         log.debug("Stopping jmsHandler.");

         try {
            sendDesktopControlNotification(DesktopControlNotificationType.SHUTDOWN, null);
         } catch (Exception e) {
            log.error("Failed to send SHUTDOWN message");
            if (log.isDebugEnabled()) {
               log.debug("Failed to send SHUTDOWN message", e);
            }

         }

         try {
            jmsHandler.sendEvent(AgentEventFactory.AgentEventType.AGENT_SHUTDOWN, config.getName(),
                                config.getServerPoolDn(), config.getServerDn(),
                                null);
         } catch (Exception e) {
            log.error("Failed to send AGENT_SHUTDOWN event", e);
         }

         synchronized (this) {
            try {
               jmsHandler.shutdown();
            } catch (Exception e) {
               log.error("Failed to shut down jmsHandler", e);
            }
            jmsHandler = null;
         }
      }
   }

   /**
    * Shuts down and clears mqttHandler under the agent monitor. A shutdown error is logged, and
    * the field is cleared anyway.
    */
   private void stopMqtt() {
      if (mqttHandler != null) {
         log.debug("Stopping mqttHandler.");
         synchronized (this) {
            try {
               mqttHandler.shutdown();
            } catch (Exception e) {
               log.error("Failed to shut down mqttHandler", e);
            }
            mqttHandler = null;
         }
      }
   }

   /**
    * Delegates to the desktop manager, which start creates. Calling this before then throws
    * NullPointerException.
    */
   public long getLogonDesktopCount() {
      return desktopManager.getLogonDesktopCount();
   }

   public long getActiveDesktopCount() {
      return desktopManager.getActiveDesktopCount();
   }

    /**
     * Called when the machine-id update is interrupted. It stops JMS entirely.
     */
    @Override
    public void InterruptUpdatingMachineId() {
      log.info("The update machine id thread has been interruptted.");
      stopJms();
    }

    /**
     * A repeat of the previous id is ignored while JMS is up. Otherwise the id is parsed into a
     * map, checked for JMS-relevant changes, written to the machine config file and reloaded. With
     * no relevant change, JMS starts only if none runs and brokers exist. With a change, JMS
     * starts if none runs, stops if the brokers are now empty, or is reconfigured in place,
     * falling back to a stop and start.
     */
    @Override
    public void UpdateMachineId(String machineId) {
       if (preMachineId != null && preMachineId.equals(machineId)
           && jmsHandler != null) {
          log.info("Machine id has not changed, update rejected.");
          return;
       }
       // Keep the latest machine id.
       preMachineId = machineId;
       log.info("update the machine id");
       Map<String, String> newConfigMap =
              ManagedAgentManager.extractMachineId(machineId);
       // needUpdateJms is computed before the config file is rewritten, so it compares the new
       // values against the old ones.
       boolean needUpdateJms = ManagedAgentManager.needUpdateConfig(config, newConfigMap);
       // With FIPS on and update_machine_keypair succeeding, both key entries are blanked, so the
       // written machine config holds empty key fields.
       if (config.getFIPSEnable() &&
          config.update_machine_keypair(newConfigMap.get("agentPrivateKey"),
             newConfigMap.get("agentPublicKey"))) {
          newConfigMap.put("agentPrivateKey", "");
          newConfigMap.put("agentPublicKey", "");
       }
       Machine machine = ManagedAgentManager.createMachine(config.getName(),
                newConfigMap);
       config.updateMachineConfigfile(machine.toGson());

          // Load machine config file.
          if(!config.load_machine_conf()){
             log.error("load machine config file error.");
             return;
          }

       if (needUpdateJms == false) {
          log.info("Don't need to update jms config.");
          if (jmsHandler != null){
             return;
          }
          String brokers = config.getBrokersAsString();
          if(brokers == null || brokers.isEmpty()) {
             log.info("brokers is empty, waiting for machine id updating.");
          }
          else{
             log.info("Starting JMS for start agent.");
             if(!startJms(true)) {
                log.error("Failed to start JMS.");
            }
          }
       }
       else{
          if(jmsHandler == null) {
             String brokers = config.getBrokersAsString();
             if(brokers == null || brokers.isEmpty()) {
                log.info("broker is empty, don't start jms");
             }
             else{
                log.info("Starting JMS");
                if(!startJms(true)) {
                   log.error("Failed to start JMS");
                }
             }
          }
          else{
             String brokers = config.getBrokersAsString();
             if(brokers == null || brokers.isEmpty()) {
                log.info("new jms don't config, don't need to restart jms.");
                try{
                   stopJms();
                }
                catch(Exception e){
                   log.error("Error shutting down JMS for desktop " + config.getName());
                   if(log.isDebugEnabled()) {
                      log.debug("Error shutting down JMS for desktop " +config.getName(), e);
                   }
                }
                return;
             }
             log.info("Re-starting JMS");
             // msMode and asyncSessionSeconds come from the new id map rather than from config. A
             // false result runs the same stop, clear-interrupt and start sequence as
             // handleReconfigure, but with startJms(true).
             if (!jmsHandler.reconfigure(
                     /*serverDn*/           config.getServerDn(),
                     /*serverName*/         null,
                     /*poolDn*/             config.getServerPoolDn(),
                     /*newPoolDn*/          null,
                     /*msMode*/             newConfigMap.get("msMode"),
                     /*key*/                config.getIdentity().toString(),
                     /*privateKey*/         config.getPrivateKeyAsString(),
                     /*brokerPublicKey*/    config.getBrokerPublicKeyAsString(),
                     /*isManagedAgent*/     config.isManaged() ? MANAGED_AGENT : UNMANAGED_AGENT,
                     /*asyncSessionSeconds*/newConfigMap.get("asyncSessionSeconds"))) {
                      log.info("Re-starting JMS Handling for "+config.getName());

                      try {
                        stopJms();
                        }
                        catch(Exception e){
                           log.error("Error shutting down JMS for desktop " + config.getName());
                           if(log.isDebugEnabled()) {
                              log.debug("Error shutting down JMS for desktop " +config.getName(), e);
                           }
                        }

                        Thread.interrupted(); // clear interrupted flag

                   try{
                           startJms(true);
                        }
                        catch(Exception e){
                           log.error("Error starting JMS for " + config.getName());
                           if(log.isDebugEnabled()) {
                              log.debug("Error starting JMS for " + config.getName(), e);
                           }
                        }
             }
             log.info("restart jms done.");
          }
       }
    }

   /**
    * Immutable holder for the registration options parsed from the command line. registerAgent
    * reads its fields directly.
    */
   private static class MachineRegistrationParameters {
      final boolean isSingletonMode;
      final String broker;
      final String ldapUsername;
      final String ldapPassword;
      final String machineName;
      final String machineOsVersion;
      final String machineConfigFile;
      final String kdc;
      final String domain;
      final String brokerDomain;
      final String brokerKdc;

      MachineRegistrationParameters(String broker,
                                    String ldapUsername,
                                    String ldapPassword,
                                    String machineName,
                                    String machineOsVersion,
                                    String machineConfigFile,
                                    String kdc,
                                    String domain,
                                    String brokerDomain,
                                    String brokerKdc,
                                    boolean isSingletonMode) {
         this.broker = broker;
         this.ldapUsername = ldapUsername;
         this.ldapPassword = ldapPassword;
         this.machineName=machineName;
         this.machineOsVersion = machineOsVersion;
         this.machineConfigFile = machineConfigFile;
         this.kdc = kdc;
         this.domain = domain;
         this.brokerDomain = brokerDomain;
         this.brokerKdc = brokerKdc;
         this.isSingletonMode = isSingletonMode;
      }
   }

    /**
     * Tells the desktop manager first, then marks the daemon unavailable. The connected callback
     * below uses the reverse order.
     */
    @Override
    public void handleDesktopDaemonLost() {
        if (desktopManager != null){
            desktopManager.handleDesktopDaemonLost();
        }

        if (desktopDaemonHandler != null) {
            desktopDaemonHandler.setAvailable(false);
        }
    }

    @Override
    public void handleDesktopDaemonConnected() {

        if (desktopDaemonHandler != null) {
            desktopDaemonHandler.setAvailable(true);
        }

        if (desktopManager != null) {
            desktopManager.handleDesktopDaemonConnected();
        }
    }

    /**
     * Forwards daemon IPC events to the desktop manager. Events that arrive before the manager
     * exists are dropped.
     */
    @Override
    public void handleIPCEvent(DesktopEventTask event) {
        if (desktopManager != null){
            desktopManager.handleIPCEvent(event);
        }
    }

    @Override
    public void handleBlastServerLost() {
     if (desktopManager != null){
         desktopManager.handleBlastServerLost();
     }

     if (blastServerHandler != null) {
         blastServerHandler.setAvailable(false);
     }
    }

    /**
     * Only marks the handler available. Unlike the daemon case, the desktop manager is not told.
     */
    @Override
    public void handleBlastServerConnected() {
        if (blastServerHandler != null){
            blastServerHandler.setAvailable(true);
        }
    }

    @Override
    public void handleSessionRecorderIPCEvent(DesktopEventTask event) {
        log.info("Handle session recorder ipc event.");
        if (desktopManager != null) {
            desktopManager.handleSessionRecorderIPCEvent(event);
        }
    }

    /**
     * Forwards the session list to the session recorder over IPC with response id 0.
     */
    public void sendGetSessionListResponse(long requestId, List<String> sessionList){
        SessionRecorderIPCHandler.SendGetSessionListResponse(0, sessionList);
    }

    /**
     * Replies to the session recorder with the agent build version and build number from config.
     */
    public void sendGetProductVersionResponse(){
        SessionRecorderIPCHandler.SendGetProductVersionResponse(0, config.getAgentBuildVersion(), config.getAgentBuildNum());
    }

    public void sendSessionRecorderErrorResponse(long responseId, String name, long errorCode) {
        SessionRecorderIPCHandler.sendErrorResponse(responseId, name, errorCode);
    }

    public void setSessionRecorderInitStatusToIPCHandler(boolean initialized) {
        SessionRecorderIPCHandler.setSessionRecorderInitStatus(initialized);
    }

    /**
     * Only logs; a lost session recorder changes no agent state.
     */
    @Override
    public void handleSessionRecorderLost() {
        log.info("Handle session recorder session lost.");
    }

    @Override
    public void handleSessionRecorderConnected() {
        log.info("Handle session recorder session connected.");
    }

    /**
     * Starts JMS on its own thread for console-mode unmanaged agents. It first resolves the local
     * address, then retries startJms every 5 seconds until one call succeeds or running turns
     * false. start may be called only while no thread is recorded, and stop clears that record.
     */
    class AsyncStartJmsHandler implements Runnable {
       private StandaloneAgent agent = null;
       private Thread asyncStartJmsThread = null;

       public synchronized void start(final StandaloneAgent agent) {
          if (asyncStartJmsThread != null) {
             throw new RuntimeException("AsyncStartJmsHandler is already running");
          }
          log.info("Starting JMS asynchronous thread");
          this.agent = agent;
          asyncStartJmsThread = new Thread(this, "Starting JMS Asynchronous");
          asyncStartJmsThread.start();
       }

       /**
        * An interrupt only cuts a sleep short, so the loop keeps retrying while running is true.
        * stop joins for up to 20 seconds, three times, and clears the thread field whether or not
        * the thread has ended.
        */
       public synchronized void stop() {
          int retry = 3;
          if (asyncStartJmsThread != null) {
             log.info("Stopping JMS asynchronous thread");
             while (retry-- > 0 && asyncStartJmsThread.isAlive()) {
                asyncStartJmsThread.interrupt();
                try {
                    asyncStartJmsThread.join(20*1000);
                } catch (InterruptedException e) {
                    log.error("Asynchronous start jms thread interrupted: " + e.getMessage());
                }
             }
             asyncStartJmsThread = null;
          }
       }

       @Override
       public void run() {
          if (null == agent) {
             log.error("Failed to start jms asynchronous, agent is empty");
             return;
          }

          //filter IP address
          agent.filterIPAddress();

          // This is the agent's running flag, so the agent's stop ends the loop after the current
          // attempt.
          while (agent.running.get()) {
             if (agent.startJms()) {
                break; // Success to start JMS
             }
             try {
                 Thread.sleep(5000);
              } catch (InterruptedException e) {
                 log.debug("Interrupted while sleeping between start attempts");
              }
          }
       }
    }
}

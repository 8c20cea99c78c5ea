/*
 * Connects the agent to an MQTT broker over the HiveMQ client and turns broker messages into agent
 * actions and status reports. A timer task created by startStartUpTimer is handed this handler,
 * and startMqttTransport then runs a fixed chain of steps: wait for an LCM spec or stored pairing
 * data, register MQTT as the transport, and on a fresh spec generate a key pair and CSR, post them
 * for credentials and store the results; then connect, derive topic names and subscribe. Any step
 * that fails schedules a new startup task. The connection listeners start and stop the update
 * manager and the async session reporter on the shared timer. Subscription callbacks run on a
 * small thread pool and share mqttConfig, isInDomain and pushSsoDataReq; the domain-join and SSO
 * steps run shell scripts and report progress through publishDesktopStatus.
 */
package com.vmware.vdi.agent.standalone.titan.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hivemq.client.mqtt.MqttClientTransportConfig;
import com.hivemq.client.mqtt.MqttClientTransportConfigBuilder;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5ConnectBuilder;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAckReasonCode;
import com.vmware.vdi.agent.common.AsyncSessionNotifier;
import com.vmware.vdi.agent.common.message.AgentMqttMessageFactory;
import com.vmware.vdi.agent.common.message.BrokerAgentRequest;
import com.vmware.vdi.agent.common.message.titan.CancelAgentUpdateRequest;
import com.vmware.vdi.agent.common.message.titan.DtemplateRequest;
import com.vmware.vdi.agent.common.message.titan.LoginSSOv2Request;
import com.vmware.vdi.agent.common.message.titan.PushSsoDataRequest;
import com.vmware.vdi.agent.common.message.titan.StartAgentUpdateRequest;
import com.vmware.vdi.agent.standalone.StandaloneAgent;
import com.vmware.vdi.agent.standalone.titan.AsyncSessionReporter;
import com.vmware.vdi.agent.standalone.titan.DctHandler;
import com.vmware.vdi.agent.standalone.titan.UpdateManager;
import com.vmware.vdi.agent.standalone.utility.LinuxUtilities;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.logger.Logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Holds one broker connection at a time; the client, its executor, the topic names and the guid
 * are all replaced on each connectToMqttServer call.
 */
public class MqttHandler {
   private static Logger log = Logger.getLogger(MqttHandler.class);

   /**
    * Holds the connection settings, identity, credentials, domain and SSO CA identity;
    * storePairingDataToFile persists it to CONFIG_FILE_PATH after bootstrap, domain join and SSO
    * changes.
    */
   private MqttConfig mqttConfig;
   private MqttConfig mqttConfig1;
   private MqttCertManager mqttCertManager;
   private StandaloneAgent agent;
   private PushSsoDataRequest pushSsoDataReq;

   /**
    * Set to true only when waitForLCMSpecGenerated reads a complete new LCM spec, and reset to
    * false at the start of every startMqttTransport; the key, credential and storage steps do
    * nothing while it is false.
    */
   private boolean bootstrapRequired;
   /**
    * Written by onConnected and onDisconnected; connectToMqttServer returns it right after the
    * blocking connect, so the startup chain counts as successful only if onConnected has already
    * set it.
    */
   public boolean isConnected = false;
   /**
    * A new random UUID is drawn on each connect attempt and is sent in every desktop status
    * message, so messages from different connections can be told apart.
    */
   private String guid;
   private Mqtt5Connect connect;
   private Mqtt5Client client;
   /**
    * Runs every subscription callback; it is created in buildMqtt5Client and shut down in
    * disconnectFromMqttServer.
    */
   private ThreadPoolExecutor executor;

   /**
    * Values sent in the "status" field built by getDesktopStatusMessage; only AVAILABLE adds the
    * public key and agent versions.
    */
   private static final String MQTT_STATUS_AVAILABLE = "AVAILABLE";
   private static final String MQTT_STATUS_UNAVAILABLE = "UNAVAILABLE";
   private static final String MQTT_STATUS_INITIALIZING = "INIT";
   private static final String MQTT_STATUS_ERROR = "ERROR";
   private static final String MQTT_STATUS_TEMPLATE_PARSE_ERROR = "TEMPLATE_PARSE_ERROR";
   private static final String MQTT_STATUS_DOMAIN_ERROR = "DOMAIN_ERR";

   /**
    * Each %s is filled in by configureTopicNames; most templates take the agent identity, but the
    * configuration topic uses the template id and the ssodata topic uses the edge id.
    */
   private static final String MQTT_COMMANDS_TOPIC =
                                      "desktop/%s/agent/sessions/commands";              //sub: receive brokerAgentRequest
   private static final String MQTT_DTEMPLATE_TOPIC =
                                      "desktop/%s/agent/receive/dtemplate";              //sub: receive dtemplate for domain join
   private static final String MQTT_SESSIONRESPONSE_TOPIC =
                                      "desktop/%s/agent/sessions/response";              //pub: publish brokerAgent response
   private static final String MQTT_DESKTOPSTATUS_TOPIC =
                                      "desktop/%s/agent/status";                         //pub: publish agent status
   private static final String MQTT_SESSIONSTATUS_TOPIC =
                                      "desktop/%s/agent/sessions/status";                //pub: update session status
   private static final String MQTT_SESSIONREPORT_TOPIC =
                                      "desktop/%s/agent/sessions/report";                //pub: publish agent report
   private static final String MQTT_OTP_REQUEST_TOPIC =
                                      "desktop/%s/agent/credentials/request";            //pub: publish credentials request
   private static final String MQTT_OTP_TOKEN_TOPIC =
                                      "desktop/%s/agent/credentials/token";              //sub: receive otp token
   private static final String MQTT_DESKTOPNOTIF_TOPIC =
                                      "desktop/%s/agent/notification";                //pub: notification
   private static final String MQTT_CONFIG_TOPIC =
                                      "desktop/%s/configuration";                        //sub: configuration info
   private static final String MQTT_EVENTLOGGER_TOPIC =
                                      "desktop/%s/agent/eventlogger";                    //pub: event logger
   /**
    * This template has a different layout from the rest: identity "abc" gives
    * "desktop/agent/abc/command", not "desktop/abc/...".
    */
   private static final String MQTT_COMMAND_TOPIC =
                                      "desktop/agent/%s/command";                        //sub: agent commands
   // Receive sso data from edge. It is up to the individual agent to determine if
   //   it is appropriate to use this info to configure.
   private static final String MQTT_SSODATA_TOPIC = "desktop/%s/agent/ssodata";          //sub: ssodata info

   /**
    * These stay null until configureTopicNames runs during a connect, and the subscribe and
    * publish methods use whatever value they hold at that time.
    */
   private String bootstrapSubscribeTopic;
   private String commandsSubscribeTopic;
   private String dTemplateSubscribeTopic;
   private String configSubscribeTopic;
   private String otpTokenSubscribeTopic;
   private String commandSubscribeTopic;
   private String ssoDataSubscribeTopic;

   private String sessionResponsePublishTopic;
   private String desktopStatusPublishTopic;
   private String sessionStatusPublishTopic;
   private String sessionReportPublishTopic;
   private String otpRequestPublishTopic;
   private String desktopNotifPublishTopic;
   private String eventloggerPublishTopic;

   private UpdateManager updateManager = null;
   private AsyncSessionReporter asyncReporter = null;

   /**
    * Replaced with a counter starting at 1 on every onConnected; getDesktopStatusMessage
    * increments it before reading, so the first status after a connect carries seqno "2", the next
    * "3", and so on.
    */
   private AtomicInteger desktopStatusMessageSeqNo;
   /**
    * Once true it stays true: verifyDomainJoin returns early without running the script, and
    * handleDomainJoin only ever sets it to true.
    */
   private boolean isInDomain = false;
   /**
    * Used both to verify membership (with -v) and to perform the join.
    */
   private final String domainJoinScript = "/usr/lib/vmware/viewagent/titan/DomainJoin.sh";
   /**
    * Run with -d for the first SSO setup and with -d and -r to renew the root CA.
    */
   private final String ssoEnvConfigScript =
                                      "/usr/lib/vmware/viewagent/titan/ConfigTrueSSOEnv.sh";

   /**
    * extractRootCA overwrites this file with the decoded SSO root CA before the SSO script runs.
    */
   private final String CERTIFICATE_PATH = "/etc/vmware/jms/certificate.pem";
   /**
    * If pairing data already exists here, waitForLCMSpecGenerated succeeds immediately and no
    * bootstrap steps run.
    */
   private static final String CONFIG_FILE_PATH = "/etc/vmware/mqtt-config.txt";

   private static final String LCM_FILE_NAME = "/opt/vmware/horizon/lcm-spec.json";

   /**
    * Shared by the startup task, the update manager and the async reporter; stopStartUpTimer
    * cancels it and sets it to null, after which onConnected no longer starts those two services.
    */
   private Timer sharedTimer = new Timer("Mqtt Service Shared Timer");
   /**
    * startStartUpTimer creates a task only while this is null, so a restart has to clear it first.
    */
   private MqttStartUpTimerTask mqttStartUpTimerTask;

   /**
    * Seeds mqttConfig with the cert manager's current key pair; createAgentKeyPairAndCsr replaces
    * it when a bootstrap runs.
    */
   public MqttHandler(StandaloneAgent agent) {
      mqttConfig = new MqttConfig(StandaloneAgent.getConfig());
      this.agent = agent;
      mqttCertManager = new MqttCertManager(StandaloneAgent.getConfig().getJmsKeystorePassword());
      mqttConfig.setKeyPair(mqttCertManager.getKeyPair());
   }

   /**
    * Only creates the startup task; the connection work runs later, from the timer task that
    * receives this handler.
    */
   public void startup() {
      startStartUpTimer();
   }

   /**
    * Disconnects first, while the executor still exists, and then cancels the startup task and the
    * timer.
    */
   public void shutdown() {
      disconnectFromMqttServer();
      stopStartUpTimer();
   }

   /**
    * Creating the task with the shared timer is the whole start; a failure is logged and leaves no
    * task, so nothing retries it.
    */
   private void startStartUpTimer() {
      try {
         if (mqttStartUpTimerTask == null) {
            mqttStartUpTimerTask = new MqttStartUpTimerTask(sharedTimer, this);
         }
      } catch (Exception e) {
         log.error("Failed to start lunch startup timer for mqttHandler, error: " + e.getMessage());
      }
   }

   /**
    * A second call returns early because the first one has set sharedTimer to null.
    */
   private void stopStartUpTimer() {
      if (sharedTimer == null) {
         if (log.isDebugEnabled()) {
            log.debug("sharedTimer did not started");
         }

         return;
      }
      mqttStartUpTimerTask.cancel();
      mqttStartUpTimerTask = null;
      sharedTimer.cancel();
      sharedTimer = null;
      if (log.isDebugEnabled()) {
         log.debug("Mqtt StartUpTimer stopped");
      }
   }

   /**
    * Each step returns true to continue; the first false stops the chain and schedules a fresh
    * startup task, so the whole chain is retried from the beginning, including the LCM wait.
    */
   public void startMqttTransport() {
      log.debug("Try to start Mqtt transport.");
      boolean restart = false;

      // Cleared on every attempt so the bootstrap steps run only when this attempt itself reads a
      // new LCM spec.
      bootstrapRequired = false;
      // The order is required: the CSR must exist before the credentials request sends it, the
      // credentials must be stored before connecting because mqttTransportConfig takes its key and
      // trust factories from the cert manager, and the client is built only in the last step.
      Supplier<Boolean>[] functions = (Supplier<Boolean>[]) new Supplier[] {this::waitForLCMSpecGenerated, this::registerMqttTransport,
         this::createAgentKeyPairAndCsr, this::requestCredentials, this::storePairingData,
         this::connectToMqttServer};

      for (Supplier<Boolean> function : functions) {
         // Checked before every step; if the agent transport has been switched to "jms" (any
         // case), the timer is stopped and no retry is scheduled.
         if (StringUtils.equalsIgnoreCase(agent.getTransport(), "jms")) {
            stopStartUpTimer();
            return;
         }
         if (!function.get()) {
            restart = true;
            break;
         }
      }

      // The field is cleared first because startStartUpTimer keeps an existing task and would
      // otherwise create nothing.
      if (restart) {
         mqttStartUpTimerTask = null;
         startStartUpTimer();
      }
   }

   /* Method to connect to mqttServer. */
   private boolean connectToMqttServer() {
      // A build failure returns false and lets startMqttTransport schedule a retry; the connect
      // itself blocks until the broker answers.
      try {
         buildMqtt5Client();
      } catch (Exception e) {
         log.info("failed to build mqtt client" + e);
         return false;
      }
      guid = UUID.randomUUID().toString();
      client.toBlocking().connect(connect);
      // Topic names depend on the identity, template id and edge id held in mqttConfig, so they
      // must be set before subscribeTopics uses them.
      configureTopicNames();
      subscribeTopics();
      return isConnected;
   }

   /**
    * Does nothing if no client was ever built; otherwise it waits up to 10 seconds for running
    * callbacks to finish, and an interrupt only stops that wait.
    */
   private void disconnectFromMqttServer() {
      if (client == null) {
         return;
      }
      client.toBlocking().disconnect();
      executor.shutdown();
      try {
         executor.awaitTermination(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         log.debug("Mqtt executor shutdown interruptted.");
      }
   }

   /**
    * Returns true without setting bootstrapRequired when pairing data is already stored; otherwise
    * it polls for the spec file and returns true only for a complete spec. A readable but
    * incomplete spec breaks out at once with false, and an interrupt also returns false.
    */
   private boolean waitForLCMSpecGenerated() {
      log.debug("Waiting for LCM spec.");

      boolean success = false;
      int retryTimeIntervalSecs = mqttConfig.getMQTT_STARTUP_LCM_SPEC_WAIT_INTERVAL_SEC();

      if (mqttConfig.existsLCMConfigurationData(CONFIG_FILE_PATH)) {
         log.info("Mqtt Pairing data exists.");
         return true;
      }

      while (!success) {
         if (mqttConfig.readLCMSpec(LCM_FILE_NAME)) {
            if (mqttConfig.isLCMSpecDataComplete()) {
               log.debug("New LCM spec, will bootstrap.");
               bootstrapRequired = true;
               success = true;
            }
            break;
         }

         log.debug("LCM spec not yet available.");
         try {
            // The interval is configured in seconds; 5 gives a 5000 ms sleep between reads.
            Thread.sleep(retryTimeIntervalSecs * 1000);
         } catch (InterruptedException e) {
            log.debug("Interrrupted while waiting for LCM specs.");
            break;
         }
      }
      return success;
   }

   /**
    * Its result decides whether the startup chain continues; false makes it retry later.
    */
   public boolean registerMqttTransport() {
      if (agent.setTransportToMqtt()) {
         log.debug("Successfully register MQTT as transport.");
         return true;
      }
      log.debug("Fail to register MQTT as transport.");
      return false;
   }

   /**
    * Both the key pair and the CSR must be created before either one is written to mqttConfig, so
    * a failed CSR leaves the earlier key pair in place.
    */
   private boolean createAgentKeyPairAndCsr() {
      if (!bootstrapRequired) {
         log.debug("Skipping creating agent key pair");
         return true;
      }
      KeyPair keyPair = null;
      String clientCsrString = null;
      String identity = mqttConfig.getIdentity();

      // The CSR is built for the configured identity and signed with this new key pair.
      try {
         keyPair = mqttCertManager.generateKeypair();
      } catch (Exception e) {
         log.error("Failed to generate new keypair for Mqtt , error: " + e);
         return false;
      }

      try {
         clientCsrString = mqttCertManager.generateCSRString(identity, keyPair);
      } catch (Exception e) {
         log.error("Failed to generate csr , error: " + e);
         return false;
      }
      mqttConfig.setKeyPair(keyPair);
      mqttConfig.setClientCSRString(clientCsrString);
      log.debug("New key pair and csr has been generated");
      return true;
   }

   /**
    * Posts the identity, one-time password and CSR to the OTP URL; an empty reply or one that does
    * not parse returns false, and startMqttTransport then retries.
    */
   private boolean requestCredentials() {
      if (!bootstrapRequired) {
         log.debug("Skipping credentials request");
         return true;
      }

      log.debug("Requesting credentials from hub for mqtt connection.");

      String res = null;
      try {
         res = mqttCertManager.makeCredentialsPost(mqttConfig.getOtpUrl(), mqttConfig.getIdentity(),
               mqttConfig.getOtp(), mqttConfig.getClientCSRString());
      } catch (Exception e) {
         log.error("Failed to request credentials from hub.");
         return false;
      }

      // When cred request succeed, we do not need LCM config data anymore
      mqttConfig.cleanLCMPairingConfiguration();
      // The cleanup above has already run, so an empty or unparsable response still discards the
      // LCM pairing data.
      if (StringUtils.isEmpty(res)) {
         log.debug("Empty credentials response received.");
      } else {
         if (mqttConfig.initCredentialsFromJSON(res)) {
            log.debug("Successfully requested credentials");
            return true;
         }
         log.debug("Fail to parse response to credentails");
      }

      return false;
   }

   /**
    * Writes the pairing data first and then adds the CA certificate, client certificate and
    * private key to the cert manager; either failure returns false and leads to a retry.
    */
   private boolean storePairingData() {
      if (!bootstrapRequired) {
         log.debug("Skipping storing pairing data.");
         return true;
      }

      if (!mqttConfig.storePairingDataToFile(CONFIG_FILE_PATH)) {
         log.debug("Failed to store pairing data.");
         return false;
      }

      if (!mqttCertManager.addCertificate(mqttConfig.getCaCrt(), mqttConfig.getClientCrt(),
            mqttConfig.getPrivateKey())) {
         log.debug("Failed to store credentials.");
         return false;
      }
      return true;
   }

   /*
    Qos:
    QoS 0 - At Most Once, QoS 1 - At Least Once, QoS 2 - Exactly Once
   */

   public void buildMqtt5Client() throws Exception {
      /*Create connectMessage*/
      Mqtt5ConnectBuilder connectBuilder = Mqtt5Connect.builder();
      // The session starts clean and uses a 10-second keep-alive. The client reconnects
      // automatically with the library defaults and identifies itself with the agent identity.
      // Because the callback executor has an unbounded queue, ThreadPoolExecutor never grows
      // beyond its 3 core threads, and its maximum of 5 is never reached.
      connect = (connectBuilder.cleanStart(true)).keepAlive(10).build();

      /*Create Client*/
      client = ((((((Mqtt5Client.builder().serverHost(mqttConfig.getServerHost()))
            .serverPort(mqttConfig.getServerPort())).transportConfig(mqttTransportConfig()))
            .automaticReconnectWithDefaultConfig()).addConnectedListener(this::onConnected))
                  .addDisconnectedListener(this::onDisconnected)).identifier(mqttConfig.getIdentity())
                        .build();

      /* Create subscribe/receive executor*/
      executor = new ThreadPoolExecutor(3, 5, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
   }

   /**
    * TLS and WebSocket are switched on independently, so both flags together give TLS over a
    * WebSocket at path /mqtt; the key and trust managers come from the cert manager.
    */
   private MqttClientTransportConfig mqttTransportConfig() throws Exception {
      MqttClientTransportConfigBuilder transportConfigBuilder = MqttClientTransportConfig
            .builder().serverHost(mqttConfig.getServerHost()).serverPort(mqttConfig.getServerPort());

      if (mqttConfig.isSslEnabled()) {
         transportConfigBuilder = transportConfigBuilder
               .sslConfig()
               .trustManagerFactory(mqttCertManager.getTrustManagerFactory())
               .keyManagerFactory(mqttCertManager.getKeyManagerFactory())
               .hostnameVerifier(NoopHostnameVerifier.INSTANCE).applySslConfig();
      }

      if (mqttConfig.isWsEnabled()) {
         transportConfigBuilder = transportConfigBuilder
               .webSocketConfig().serverPath("/mqtt").applyWebSocketConfig();
      }
      return transportConfigBuilder.build();
   }

   /**
    * Called on the first connect and on every automatic reconnect. The existing update manager and
    * reporter are reused and restarted, and the status sequence number starts again from 1.
    */
   public void onConnected(MqttClientConnectedContext context) {
      log.info("Mqtt channel is connected");

      isConnected = true;

      // sharedTimer is null only after stopStartUpTimer has run; the services cannot be scheduled
      // then, so they are skipped.
      if (sharedTimer == null) {
         log.warn("The sharedTimer is not initialized");
         return;
      }

      if (updateManager == null) {
         updateManager = new UpdateManager(this);
      }
      updateManager.start(sharedTimer, 60);

      if (asyncReporter == null) {
         asyncReporter = new AsyncSessionReporter(
               new AsyncSessionNotifier(agent,
                     StandaloneAgent.getConfig().getAsyncInitialDelay()),
               sharedTimer, StandaloneAgent.getConfig().getAsyncSessionSeconds());
      }
      asyncReporter.start();

      desktopStatusMessageSeqNo = new AtomicInteger(1);
   }

   /**
    * Stops both services but keeps the instances, so the next onConnected restarts the same
    * objects; either one may still be null if no connect has happened yet.
    */
   public void onDisconnected(MqttClientDisconnectedContext context) {
      log.info("Mqtt channel is disconnected");
      isConnected = false;

      Optional.ofNullable(updateManager).ifPresent(m -> m.stop());
      Optional.ofNullable(asyncReporter).ifPresent(r -> r.stop());
   }

   /**
    * For identity "abc" the commands topic becomes "desktop/abc/agent/sessions/commands"; the
    * bootstrap topic is taken from mqttConfig as given, without formatting.
    */
   private void configureTopicNames() {
      String identity = mqttConfig.getIdentity();
      String edgeId = mqttConfig.getEdgeId();

      bootstrapSubscribeTopic = mqttConfig.getAgentBootstrapTopic();
      commandsSubscribeTopic = String.format(MQTT_COMMANDS_TOPIC, identity);
      dTemplateSubscribeTopic = String.format(MQTT_DTEMPLATE_TOPIC, identity);
      configSubscribeTopic = String.format(MQTT_CONFIG_TOPIC, mqttConfig.getTemplateId());
      otpTokenSubscribeTopic = String.format(MQTT_OTP_TOKEN_TOPIC, identity);
      commandSubscribeTopic = String.format(MQTT_COMMAND_TOPIC, identity);
      ssoDataSubscribeTopic = String.format(MQTT_SSODATA_TOPIC, edgeId);

      sessionResponsePublishTopic = String.format(MQTT_SESSIONRESPONSE_TOPIC, identity);
      desktopStatusPublishTopic = String.format(MQTT_DESKTOPSTATUS_TOPIC, identity);
      sessionStatusPublishTopic = String.format(MQTT_SESSIONSTATUS_TOPIC, identity);
      sessionReportPublishTopic = String.format(MQTT_SESSIONREPORT_TOPIC, identity);
      otpRequestPublishTopic = String.format(MQTT_OTP_REQUEST_TOPIC, identity);
      desktopNotifPublishTopic = String.format(MQTT_DESKTOPNOTIF_TOPIC, identity);
      eventloggerPublishTopic = String.format(MQTT_EVENTLOGGER_TOPIC, identity);
   }

   /**
    * Subscribes with QoS 2 and routes messages to the callback on the executor. The call then
    * blocks on the SUBACK and returns true only if the first reason code grants QoS 2; a lower
    * granted QoS, a rejection or an exception returns false.
    */
   public boolean subscribeToTopic(String topicName, Consumer<Mqtt5Publish> callback) {
      try {
         CompletableFuture<Mqtt5SubAck> subFutre = (((((client.toAsync()).subscribeWith())
               .topicFilter(topicName)).qos(MqttQos.EXACTLY_ONCE)).callback(callback)).executor(executor)
                     .send();
         log.info("Subscribed to MQTT topic [{}]", topicName);
         boolean done = subFutre.isDone();
         if (done) {
            log.info("subscribe done");
         }
         // get() blocks the calling thread until the broker acknowledges the subscription or the
         // future fails.
         Mqtt5SubAck suback = subFutre.get();
         Mqtt5SubAckReasonCode reason = suback.getReasonCodes().get(0);
         if (reason.equals(Mqtt5SubAckReasonCode.GRANTED_QOS_2)) {
            log.info("The subscription is accepted");
            return true;
         }
      } catch (Exception e) {
         log.error("Error subscribing to MQTT server topic {}.", topicName, e);
      }
      return false;
   }

   /**
    * Only the dtemplate result is checked: validateDomainJoin, and so the first desktop status
    * publish, runs only when that subscription is granted QoS 2. The other results are ignored.
    */
   public void subscribeTopics() {
      subscribeToTopic(bootstrapSubscribeTopic, this::handleBootstrap);
      subscribeToTopic(commandsSubscribeTopic, this::handleCommands);
      if (subscribeToTopic(dTemplateSubscribeTopic, this::handleDTemplate)) {
         validateDomainJoin();
      }
      subscribeToTopic(configSubscribeTopic, this::handleConfig);
      subscribeToTopic(otpTokenSubscribeTopic, this::handleOtpToken);
      subscribeToTopic(commandSubscribeTopic, this::handleCommand);
      // Payloads on this topic are decoded by handleCommands like the other broker requests, where
      // a PushSsoDataRequest is sent to handleSsoData.
      subscribeToTopic(ssoDataSubscribeTopic, this::handleCommands);
   }

   /**
    * Publishes with QoS 2 and blocks until delivery completes; a failure in the publish result is
    * logged and not returned, so callers cannot tell whether it was delivered.
    */
   public void blockingPublishMessage(String topic, String msg) {
      (((((((client.toBlocking())
            .publishWith())
            .topic(topic))
            .payload(msg.getBytes(StandardCharsets.UTF_8)))
            .qos(MqttQos.EXACTLY_ONCE))
            .send()).getError())
                  .ifPresentOrElse(e -> log.error("Exception: {}", e),
                        () -> log.info("PUBLISHED to {} msg: {}", topic, msg));
   }

   /**
    * Each publisher writes to a topic set by configureTopicNames during the latest connect.
    */
   public void publishDesktopStatus(String msg) {
      blockingPublishMessage(desktopStatusPublishTopic, msg);
   }

   public void publishSessionStatus(String msg) {
      blockingPublishMessage(sessionStatusPublishTopic, msg);
   }

   public void publishSessionResponse(String msg) {
      blockingPublishMessage(sessionResponsePublishTopic, msg);
   }

   public void publishDesktopNotify(String msg) {
      blockingPublishMessage(desktopNotifPublishTopic, msg);
   }

   public void publishSessionReport(String msg) {
      blockingPublishMessage(sessionReportPublishTopic, msg);
   }

   public void publishOtpRequest(String msg) {
      blockingPublishMessage(otpRequestPublishTopic, msg);
   }

   /**
    * If domain join is skipped or already verified, it publishes AVAILABLE and ignores the
    * payload. Otherwise it decodes the template, and a decode error publishes
    * TEMPLATE_PARSE_ERROR. handleDomainJoin publishes AVAILABLE or DOMAIN_ERR itself, and only a
    * successful join stores the domain details.
    */
   public void handleDTemplate(Mqtt5Publish mqtt5Publish) {
      String topic = mqtt5Publish.getTopic().toString();
      String payload = new String(mqtt5Publish.getPayloadAsBytes());
      DtemplateRequest req = null;

      if (mqttConfig.isSkipDomainJoin() || verifyDomainJoin()) {
         publishDesktopStatus(getDesktopStatusMessage(MQTT_STATUS_AVAILABLE, null));
      } else {
         try {
            req = AgentMqttMessageFactory.decodeDtemplateRequest(payload);
            log.debug("Receive: " + req);
         } catch (Exception e) {
            publishDesktopStatus(getDesktopStatusMessage(MQTT_STATUS_TEMPLATE_PARSE_ERROR, null));
            log.error("Failed to decode DTemplate from Mqtt, error: " + e.getMessage());
            return;
         }

         if (handleDomainJoin(req)) {
            // Use mqttConfig to store avaiable domain info in disk
            mqttConfig.setDomain(req.domain);
            mqttConfig.setDefaultOU(req.defaultOU);
            mqttConfig.setDomainUser(req.userName);
            mqttConfig.storePairingDataToFile(CONFIG_FILE_PATH);
            log.debug("Successfully joined domain " + req.domain);

            // Runs after the domain is stored and isInDomain is set, because handleSSOEnvSetup
            // checks both and also needs an SSO push request received earlier.
            handleSSOEnvSetup();
         }
      }
   }

   /**
    * Only logs the message; bootstrap payloads have no effect.
    */
   private void handleBootstrap(Mqtt5Publish mqtt5Publish) {
      String topic = mqtt5Publish.getTopic().toString();
      String payload = new String(mqtt5Publish.getPayloadAsBytes());
      log.debug("receive bootstrap: " + payload + "from topic: " + topic);
   }

   /**
    * Only logs the message; OTP tokens have no effect.
    */
   private void handleOtpToken(Mqtt5Publish mqtt5Publish) {
      String topic = mqtt5Publish.getTopic().toString();
      String payload = new String(mqtt5Publish.getPayloadAsBytes());
      log.debug("receive OtpToken: " + payload + "from topic: " + topic);
   }

   // handle configuration change.
   private void handleConfig(Mqtt5Publish mqtt5Publish) {
      String topic = mqtt5Publish.getTopic().toString();
      String payload = new String(mqtt5Publish.getPayloadAsBytes());

      // The payload is decoded as a general broker request and processed by the agent; decode or
      // processing errors are only logged, and no response is published.
      try {
         BrokerAgentRequest req = AgentMqttMessageFactory.decodeRequest(payload);
         agent.processRequest(req);
      } catch (Exception e) {
         log.error("Fail to decode or processing Config from Mqtt: " + e.getMessage());
      }
   }

   /**
    * Expects JSON such as {"command":"COLLECT_DCT","data":{"writeAccessToken":...}}. Only
    * COLLECT_DCT, matched in any case, triggers DCT collection; other commands are ignored, and a
    * missing field throws inside the try and is logged.
    */
   private void handleCommand(Mqtt5Publish mqtt5Publish) {
      String topic = mqtt5Publish.getTopic().toString();
      String payload = new String(mqtt5Publish.getPayloadAsBytes());
      log.debug("Receive command " + payload + " from topic " + topic);

      ObjectMapper objectMapper = new ObjectMapper();
      try {
         JsonNode node = objectMapper.readTree(payload);
         String command = node.get("command").textValue();
         if (StringUtils.equalsIgnoreCase(command, "COLLECT_DCT")) {
            DctHandler.getInstance().collectDct(node.get("data").get("writeAccessToken").textValue());
         }
      } catch (Exception e) {
         log.error("HandleCommand exception: " + e.getMessage());
      }
   }

   /**
    * Dispatches on the decoded request type; anything not matched here goes to
    * agent.processRequest. Any exception is logged and the message is dropped.
    */
   private void handleCommands(Mqtt5Publish mqtt5Publish) {
      String topic = mqtt5Publish.getTopic().toString();
      String payload = new String(mqtt5Publish.getPayloadAsBytes());

      try {
         BrokerAgentRequest request = AgentMqttMessageFactory.decodeRequest(payload);
         if (request instanceof StartAgentUpdateRequest) {
            handleStartAgentUpdate((StartAgentUpdateRequest) request);
         } else if (request instanceof CancelAgentUpdateRequest) {
            handleCancelAgentUpdate((CancelAgentUpdateRequest) request);
         } else if (request instanceof PushSsoDataRequest) {
            handleSsoData((PushSsoDataRequest) request);
         } else if (request instanceof LoginSSOv2Request) {
            // The response is published only after the login returns normally. If the login
            // throws, no response is sent; if it returns early because the SSLContext could not be
            // built, a response is still sent.
            LoginSSOv2Request loginReq = (LoginSSOv2Request) request;
            handleLoginSSOv2Request(loginReq);
            publishSessionResponse(AgentMqttMessageFactory.LoginSSOv2Response(loginReq.id));
         } else {
            // all other agent ops are handled by processRequest; no response is published here
            agent.processRequest(request);
         }
      } catch (Exception e) {
         log.error("HandleCommands exception: " + e.getMessage());
      }
   }

   /**
    * Ignored while updateManager is null, which is the case until the first onConnected.
    */
   private void handleStartAgentUpdate(StartAgentUpdateRequest request) {
      log.info("Receive request " + request);
      Optional.ofNullable(updateManager).ifPresent(manager -> manager.startAgentUpdate(request));
   }

   private void handleCancelAgentUpdate(CancelAgentUpdateRequest request) {
      log.info("Receive request " + request);
      Optional.ofNullable(updateManager).ifPresent(manager -> manager.cancelAgentUpdate(request));
   }

   /**
    * The HTTP response body is decoded as a StoreSessionCertificate request and handed to the
    * agent; failures are only logged.
    */
   private void handleCertificate(String payload) {
      try {
         BrokerAgentRequest req = AgentMqttMessageFactory
               .decodeRequest("StoreSessionCertificate", payload);
         agent.processRequest(req);
      } catch (Exception e) {
         log.error("Fail to decode or store certificate :" + e.getMessage());
      }
   }

   /**
    * The request timeout, cast to int, sets both the socket and connect timeouts of the HTTP
    * client in milliseconds. Server trust comes from the cert manager's keystore, and host names
    * are checked with the default verifier. The body sent is JSON with bindingToken and requestId,
    * where requestId carries certificateSSOId.
    */
   private void handleLoginSSOv2Request(LoginSSOv2Request request) throws Exception {
      String esurl = request.esUrl;
      int timeout = (int) request.timeout;

      RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeout)
            .setConnectTimeout(timeout).build();

      KeyStore ks = mqttCertManager.getKeyStore();
      SSLContext sslContext = null;

      try {
         // A null trust strategy means only certificates trusted by the keystore's entries are
         // accepted.
         sslContext = new SSLContextBuilder().loadTrustMaterial(ks, null)
               .build();
      } catch (Exception e) {
         log.debug("Failed to create SSLContext with keystore" + e.getMessage());
         return;
      }

      SSLConnectionSocketFactory sslCSF = new SSLConnectionSocketFactory(sslContext,
            SSLConnectionSocketFactory.getDefaultHostnameVerifier());

      CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslCSF)
            .setDefaultRequestConfig(requestConfig).build();

      HttpPost authEngine = new HttpPost(esurl);
      // Post bindingToken & certificateSSOId

      JsonNode vmIdNode = new ObjectMapper().readTree("{}");
      ObjectNode vmIdobjectNode = (ObjectNode) vmIdNode;

      vmIdobjectNode.put("bindingToken", request.bindingToken);
      vmIdobjectNode.put("requestId", request.certificateSSOId);

      HttpEntity stringEntity = new StringEntity(vmIdobjectNode.toPrettyString(),
            ContentType.APPLICATION_JSON);
      authEngine.setEntity(stringEntity);

      // execute can throw before the try block; the client is not closed on that path and the
      // exception reaches handleCommands.
      CloseableHttpResponse response = httpClient.execute(authEngine);

      try {
         HttpEntity entity = response.getEntity();
         String res = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);

         // The response body is forwarded before the entity is consumed; the finally block closes
         // the response and the client on both success and failure.
         handleCertificate(res);
         EntityUtils.consume(entity);
      } catch (Exception e) {
         log.warn("Request to " + esurl + "failed: " + e.getMessage());
         throw e;
      } finally {
         response.close();
         httpClient.close();
      }
   }

   /**
    * Publishes INIT unless domain join is skipped or the machine is already in the domain, in
    * which case it publishes AVAILABLE; a verified domain also starts the SSO setup.
    */
   private void validateDomainJoin() {
      log.info("do validateDomainJoin");
      String status = MQTT_STATUS_INITIALIZING;

      if (mqttConfig.isSkipDomainJoin()) {
         status = MQTT_STATUS_AVAILABLE;
      } else if (verifyDomainJoin()) {
         status = MQTT_STATUS_AVAILABLE;
         handleSSOEnvSetup();
      }

      log.info("Publish Desktop Status " + status);
      publishDesktopStatus(getDesktopStatusMessage(status, null));
   }

   /**
    * Returns the cached true, or false without running anything when no domain is configured;
    * otherwise it runs the join script in verify mode (-v) for the VM id, adding -u only when a
    * domain user is stored.
    */
   private boolean verifyDomainJoin() {
      if (isInDomain) {
         return isInDomain;
      }

      // Use mqttConfig to pass in preconfigured domain info
      if (!mqttConfig.getDomain().isEmpty()) {
         try {
            List<String> params = new ArrayList<>();
            params.add(domainJoinScript);
            params.add("-d");
            params.add(mqttConfig.getDomain());
            params.add("-v");
            params.add("-h");
            params.add(mqttConfig.getVmId());
            if (StringUtils.isNotEmpty(mqttConfig.getDomainUser())) {
               params.add("-u");
               params.add(mqttConfig.getDomainUser());
            }

            isInDomain = LinuxUtilities.runScriptWithRC(params, "verifydomainjoin", null, 5000);
            log.info("is in domain or not :" + isInDomain);

            return isInDomain;
         } catch (Exception e) {
            log.error("Failed to verify domain join status, error: " + Utils.printExceptionStack(e));
            return false;
         }
      }
      return false;
   }

   /*
     Join the domain and publish the status
     Returns: True if success, otherwise false
   */
   private boolean handleDomainJoin(DtemplateRequest req) {
      // The primary account is tried first, and the auxiliary account only when both its name and
      // password are non-empty. The error message names the last account tried: a failed primary
      // with no auxiliary reports the primary, and a failed auxiliary reports the auxiliary.
      String errMsg = null;
      if (doDomainJoin(mqttConfig.getVmId(), req.domain, req.userName, req.password)) {
         isInDomain = true;
      } else {
         errMsg = String.format("Unable to join domain %s using primary account %s",
               req.domain, req.userName);

         if (StringUtils.isNotEmpty(req.auxiliaryUsername)
               && StringUtils.isNotEmpty(req.auxiliaryPassword)
               && doDomainJoin(mqttConfig.getVmId(), req.domain,
               req.auxiliaryUsername, req.auxiliaryPassword)) {
            isInDomain = true;
         } else if (StringUtils.isNotEmpty(req.auxiliaryUsername)
               && StringUtils.isNotEmpty(req.auxiliaryPassword)) {
            errMsg = String.format("Unable to join domain %s using auxiliary account %s",
                  req.domain, req.auxiliaryUsername);
         }
      }

      if (isInDomain) {
         publishDesktopStatus(getDesktopStatusMessage(MQTT_STATUS_AVAILABLE, null));
         return true;
      } else {
         publishDesktopStatus(getDesktopStatusMessage(MQTT_STATUS_DOMAIN_ERROR, errMsg));
         return false;
      }
   }

   /**
    * Any exception from the script leaves the result false, so the caller sees it the same way as
    * a failed join.
    */
   private boolean doDomainJoin(String host, String domain, String username, String password) {
      boolean domainJoined = false;
      try {
         List<String> params = new ArrayList<>();
         params.add(domainJoinScript);
         params.add("-d");
         params.add(domain);
         params.add("-h");
         params.add(host);
         params.add("-u");
         params.add(username);

         // The password is passed on the script's stdin, so it is not part of the command
         // arguments.
         List<String> stdinParams = new ArrayList<>();
         stdinParams.add(password);
         domainJoined =
               LinuxUtilities.runScriptWithRC(params, "domainjoin", stdinParams, 50000);
      } catch (Exception e) {
         log.error("Domain join failed with error: " + Utils.printExceptionStack(e));
      }
      return domainJoined;
   }

   /**
    * Synchronized with handleSSOEnvSetup, so the two never work on pushSsoDataReq at the same
    * time. The request is stored whatever its type; UPDATE and REMOVE, matched in any case, act on
    * it, and any other event type only stores it.
    */
   private synchronized void handleSsoData(PushSsoDataRequest req) {
      pushSsoDataReq = req;

      if (req.eventType.compareToIgnoreCase("UPDATE") == 0) {
         handleSSOEnvSetup();
      } else if (req.eventType.compareToIgnoreCase("REMOVE") == 0) {
         removeSSORootCA();
      }
   }

   /**
    * Returns false when no root CA was matched; otherwise it Base64-decodes the CA and overwrites
    * the certificate file, and returns false if the write fails.
    */
   private boolean extractRootCA() {
      String rootCaCrtRaw = pushSsoDataReq.getMatchedRootCA();

      if (StringUtils.isEmpty(rootCaCrtRaw)) {
         return false;
      }

      byte[] decodedBytes = Base64.decodeFromString(rootCaCrtRaw);
      String rootCaCrt = new String(decodedBytes);

      try {
         getCERTIFICATE_PATH();
         try (BufferedWriter writer = new BufferedWriter(
            new FileWriter(getCERTIFICATE_PATH()))) {
            writer.write(rootCaCrt);
         }

         log.info("Store the rootCaCrt to file " + getCERTIFICATE_PATH());
         return true;
      } catch (Exception e) {
         log.error("Failed to store rootCaCrt to file: " + Utils.printExceptionStack(e));
         return false;
      }
   }

   /**
    * Needs a pending push request, a known domain and confirmed membership; a failed check returns
    * early, and only a missing SSO match discards the request. If the stored CA identity is
    * non-empty and differs from the matched one, the root CA is renewed with -r; if it is empty, a
    * first-time setup runs. For example, stored "A" and matched "B" goes to the renew path.
    */
   private synchronized void handleSSOEnvSetup() {

      boolean renewRequired = false;
      if (pushSsoDataReq == null) {
         log.warn("PushSsoDataRequest is empty. Skip setting up SSO env.");
         return;
      }

      if (StringUtils.isEmpty(mqttConfig.getDomain())) {
         log.warn("Domain info is not available. Skip setting up SSO env.");
         return;
      }

      if (!isInDomain) {
         log.warn("Distro is not in domain. Can not set up SSO env.");
         return;
      }

      // Read before matching, so it holds the CA identity from the last successful setup or
      // renewal.
      String caIdentity = mqttConfig.getCAIdentity();
      if (!pushSsoDataReq.getMatchSsoData(mqttConfig.getDomain())) {
         log.warn("Can not find matched SSO data. Skip setting up SSO env.");
         pushSsoDataReq = null;
         return;
      }

      String matchedCaIdentity = pushSsoDataReq.getMatchedCAIdentity();

      // An identical CA identity returns without clearing the request, so it stays pending.
      if (StringUtils.isNotEmpty(caIdentity)) {
         if (caIdentity.equalsIgnoreCase(matchedCaIdentity)) {
            // SSO root ca has NOT changed
            log.warn("Current SSO RootCA is already the latest version.");
            return;
         }
         renewRequired = true;
      }

      if (!extractRootCA()) {
         log.warn("Failed to extract and store RootCA. Skip setting up SSO env.");
         return;
      }

      // Success on either path stores the matched CA identity and clears the request. On failure
      // the request is kept for a later call, such as after a domain join.
      if (renewRequired) {
         log.warn("Up to date certificate received, will renew SSO RootCA.");
         if (!renewSSORootCA(mqttConfig.getDomain())) {
            return;
         }
         mqttConfig.setCAIdentity(matchedCaIdentity);
         mqttConfig.storePairingDataToFile(CONFIG_FILE_PATH);
         pushSsoDataReq = null;
         return;
      }

      boolean isSSOReady = doSSOEnvConfig(mqttConfig.getDomain());
      if (isSSOReady) {
         log.debug("SSO env set-up complete Successfully.");
         mqttConfig.setCAIdentity(matchedCaIdentity);
         mqttConfig.storePairingDataToFile(CONFIG_FILE_PATH);
         pushSsoDataReq = null;
      } else {
         log.debug("Fail to setup SSO env.");
      }
   }

   /**
    * Any exception from the script leaves the result false.
    */
   private boolean doSSOEnvConfig(String domain) {
      boolean ssoEnvConfiged = false;
      try {
            List<String> params = new ArrayList<>();
            params.add(ssoEnvConfigScript);
            params.add("-d");
            params.add(domain);

            ssoEnvConfiged = LinuxUtilities.runScriptWithRC(params, "ssoEnvConfig", null, 50000);
      } catch (Exception e) {
            log.error("SSO env config failed with error: " + Utils.printExceptionStack(e));
      }
      return ssoEnvConfiged;
   }

   /**
    * Same script as the first-time setup with the extra -r flag; an exception also gives false.
    */
   private boolean renewSSORootCA(String domain) {
      boolean renewed = false;
      try {
         List<String> params = new ArrayList<>();
         params.add(ssoEnvConfigScript);
         params.add("-d");
         params.add(domain);
         params.add("-r");

         renewed = LinuxUtilities.runScriptWithRC(params, "ssoEnvConfig", null, 50000);
      } catch (Exception e) {
         log.error("Update SSO RootCA failed with error: " + Utils.printExceptionStack(e));
      }
      return renewed;
   }

   /**
    * Only clears and saves the CA identity, so with a still-pending request the next setup takes
    * the first-time path, because isNotEmpty(null) is false. The certificate file and the stored
    * request are left as they are.
    */
   private void removeSSORootCA() {
      mqttConfig.setCAIdentity(null);
      mqttConfig.storePairingDataToFile(CONFIG_FILE_PATH);
   }

   /**
    * Builds JSON with status, an optional errMsg, seqno as a string and the connection guid.
    * AVAILABLE also adds the public key, which Jackson writes as a Base64 string, and the agent
    * version under both version keys. The counter is incremented before it is read.
    */
   private String getDesktopStatusMessage(final String status, final String errMsg) {
      desktopStatusMessageSeqNo.getAndIncrement();
      ObjectNode statusNode = new ObjectMapper().createObjectNode();
      statusNode.put("status", status);

      if (!StringUtils.isEmpty(errMsg)) {
         statusNode.put("errMsg", errMsg);
      }

      if (status.equalsIgnoreCase(MQTT_STATUS_AVAILABLE)) {
         statusNode.put("publicKey", mqttConfig.getPublicKey().getEncoded());

         ObjectNode agentVersionsNode = statusNode.putObject("agentVersions");
         agentVersionsNode.put("View-Agent", mqttConfig.getAgentVersion());
         agentVersionsNode.put("HAI-Agent", mqttConfig.getAgentVersion());
      }

      statusNode.put("seqno", desktopStatusMessageSeqNo.toString());
      statusNode.put("guid", guid);
      log.info("getDesktopStatusMessage: " + statusNode.toString());
      return statusNode.toString();
   }

   /**
    * The path is fixed; extractRootCA reads it through this getter.
    */
   public String getCERTIFICATE_PATH() {
      return CERTIFICATE_PATH;
   }
}

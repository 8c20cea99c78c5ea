package com.vmware.vdi.agent.standalone;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vdi.agent.common.JMSHandler;
import com.vmware.vdi.agent.common.Protocol;
import com.vmware.vdi.agent.standalone.uem.UEMMountManager;
import com.vmware.vdi.agent.standalone.uem.UEMPolicy;
import com.vmware.vdi.commonutils.Version;
import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/*
 * The agent's settings. The -c settings file holds plain Key=Value lines, the keys named
 * after the getters (getSubnet: Subnet, isIPCEnabled: IPCEnabled); its MachineConfigFile
 * names the machine config file (the JSON Machine.toGson() writes at registration), whose
 * values come before the settings file's. What the broker changes is saved to the machine
 * config file. Keys are matched without regard to case.
 */
public class StandaloneAgentConfig implements JMSHandler.JMSConfig {
   private static Logger log = Logger.getLogger(StandaloneAgentConfig.class);

   private static final String PRODUCT_TXT_FILE = "/usr/lib/vmware/viewagent/Product.txt";
   private static final String OS_RELEASE_FILE = "/etc/os-release";
   private static final String DEFAULT_MACHINE_CONFIG_FILE = "/etc/vmware/viewagent-machine.cfg";
   private static final String AGENT_KEYPAIR_FILE = "agent-keypair.p12";
   private static final String PRIVATE_KEY_ALIAS = "agentprivatekey";
   private static final String PUBLIC_KEY_ALIAS = "agentpublickey";
   private static final ObjectMapper MAPPER = new ObjectMapper();

   /* The broker's message security modes */
   public enum MsMode {
      OFF, ON, MIXED, ENHANCED
   }

   private String configFile = null;
   private Map<String, String> settings = newMap();
   private Map<String, String> machineConf = newMap();
   private Map<String, String> osRelease = newMap();
   private String localHostName = null;
   private String localDnsName = null;
   private final ReentrantLock loadConfLock = new ReentrantLock();
   private volatile boolean agentShutDown = false;
   private Boolean helpDeskFlag = null;
   private volatile boolean keyringsFlag = false;
   private final Map<Long, UEMBlastAdapter> uemAdapters = new ConcurrentHashMap<Long, UEMBlastAdapter>();
   private UEMMountManager uemMountManager = null;

   private static Map<String, String> newMap() {
      return new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
   }

   public void configure(String configFile) {
      log.info("Agent configuration file: " + configFile);
      this.configFile = configFile;
   }

   /*
    * Reads the settings file and the machine config file it names. A missing settings
    * file fails the load; a missing machine config file leaves the machine values unset
    * (a machine not registered yet, or a managed one waiting for its machine id).
    */
   public boolean load() {
      loadConfLock.lock();
      try {
         if (agentShutDown) {
            log.info("The agent is stopped, skip loading the configuration");
            return false;
         }
         try {
            Map<String, String> values = readKeyValueFile(Paths.get(configFile));
            synchronized (this) {
               settings = values;
            }
         } catch (IOException e) {
            log.error("Failed to read agent configuration file " + configFile + ": " + e);
            return false;
         }
         try {
            osRelease = readKeyValueFile(Paths.get(OS_RELEASE_FILE));
         } catch (IOException e) {
            log.debug("Failed to read " + OS_RELEASE_FILE + ": " + e);
         }
         try {
            localHostName = InetAddress.getLocalHost().getHostName();
            localDnsName = InetAddress.getLocalHost().getCanonicalHostName();
         } catch (IOException e) {
            log.warn("Failed to get the local host name: " + e);
         }
         if (Files.notExists(Paths.get(getMachineConfigFile()))) {
            synchronized (this) {
               machineConf = newMap();
            }
            log.warn("The machine config file " + getMachineConfigFile()
                  + " doesn't exist, the machine isn't registered yet");
         } else if (!readMachineConf()) {
            return false;
         }
         InstalledAppManager.getInstance().setAppFiles(getAppXmlFile(), getAppIconDir());
         log.info("Loaded agent configuration " + configFile + ", machine " + getName());
         return true;
      } finally {
         loadConfLock.unlock();
      }
   }

   public boolean load_machine_conf() {
      loadConfLock.lock();
      try {
         if (agentShutDown) {
            log.info("The agent is stopped, skip loading the machine configuration");
            return false;
         }
         return readMachineConf();
      } finally {
         loadConfLock.unlock();
      }
   }

   private boolean readMachineConf() {
      Path path = Paths.get(getMachineConfigFile());
      try {
         JsonNode root = MAPPER.readTree(Files.readAllBytes(path));
         if (root == null || !root.isObject()) {
            log.error("The machine config file " + path + " holds no JSON object");
            return false;
         }
         Map<String, String> values = newMap();
         for (Map.Entry<String, JsonNode> e : root.properties()) {
            if (!e.getValue().isNull()) {
               values.put(e.getKey(), e.getValue().asText());
            }
         }
         synchronized (this) {
            machineConf = values;
         }
         return true;
      } catch (IOException e) {
         log.error("Failed to read the machine config file " + path + ": " + e);
         return false;
      }
   }

   private synchronized boolean saveMachineConf() {
      try {
         updateMachineConfigfile(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(machineConf));
         return true;
      } catch (IOException e) {
         log.error("Failed to save the machine config file " + getMachineConfigFile() + ": " + e);
         return false;
      }
   }

   public void updateMachineConfigfile(String json) {
      Path path = Paths.get(getMachineConfigFile());
      try {
         if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
         }
         Files.write(path, json.getBytes(StandardCharsets.UTF_8));
         log.info("Updated the machine config file " + path);
      } catch (IOException e) {
         log.error("Failed to write the machine config file " + path + ": " + e);
      }
   }

   private static Map<String, String> readKeyValueFile(Path path) throws IOException {
      Map<String, String> values = newMap();
      List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
      for (String line : lines) {
         line = line.trim();
         int i = line.indexOf('=');
         if (line.startsWith("#") || i <= 0) {
            continue;
         }
         values.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
      }
      return values;
   }

   /* Sets a machine value the broker sent; true when it changed */
   private synchronized boolean update(String key, String value) {
      if (value == null || value.equals(get(key))) {
         return false;
      }
      machineConf.put(key, value);
      return true;
   }

   /*
    * Takes the values of a broker's reconfigure request (null: unchanged) and saves them.
    * Returns true when a value the broker connection rests on changed.
    */
   public boolean reconfigure(String asyncSessionSeconds, String brokerPublicKey, String msMode,
         String newPoolDn, String brokers, String disconnectTimeout, String emptySessionTimeout,
         String emptySessionLogoff, String preLaunchSessionTimeout, String maxSessions,
         String clientCipherSuites, String namedGrps, String thumbprintAlgos, String clientSigSchemes,
         String certSigAlgo, String preferredThumbprintAlgo, String clientProtocols, String noManagedCert) {
      boolean needRestartJms = false;
      synchronized (this) {
         needRestartJms |= update("brokerPublicKey", brokerPublicKey);
         needRestartJms |= update("msMode", msMode);
         needRestartJms |= update("serverPoolDn", newPoolDn);
         needRestartJms |= update("brokers", brokers);
         needRestartJms |= update("clientCipherSuites", clientCipherSuites);
         needRestartJms |= update("namedGrps", namedGrps);
         needRestartJms |= update("clientSigSchemes", clientSigSchemes);
         needRestartJms |= update("clientProtocols", clientProtocols);
         update("asyncSessionSeconds", asyncSessionSeconds);
         update("disconnectTimeout", disconnectTimeout);
         update("emptySessionTimeout", emptySessionTimeout);
         update("emptySessionLogoff", emptySessionLogoff);
         update("preLaunchSessionTimeout", preLaunchSessionTimeout);
         update("maxSessions", maxSessions);
         update("thumbprintAlgos", thumbprintAlgos);
         update("certSigAlgo", certSigAlgo);
         update("preferredThumbprintAlgo", preferredThumbprintAlgo);
         update("noManagedCert", noManagedCert);
         saveMachineConf();
      }
      log.info("Reconfigured agent " + getName() + (needRestartJms ? ", the broker connection changed" : ""));
      return needRestartJms;
   }

   /* Takes the settings pushed over MQTT and saves them */
   public void reconfigureToRemote(String disconnectTimeout, String emptySessionTimeout,
         String emptySessionLogoff, String preLaunchSessionTimeout, String maxSessions,
         String poolDisplayName, String eSURL, String productUsageSharingEnabled, String demConfigPath,
         String idleTimeout) {
      synchronized (this) {
         update("disconnectTimeout", disconnectTimeout);
         update("emptySessionTimeout", emptySessionTimeout);
         update("emptySessionLogoff", emptySessionLogoff);
         update("preLaunchSessionTimeout", preLaunchSessionTimeout);
         update("maxSessions", maxSessions);
         update("poolDisplayName", poolDisplayName);
         update("eSURL", eSURL);
         update("productUsageSharingEnabled", productUsageSharingEnabled);
         update("idleTimeout", idleTimeout);
         if (update("uemNetworkPath", demConfigPath) && uemMountManager != null) {
            uemMountManager.setDemNetworkPath(demConfigPath);
         }
         update("remoteConfig", "true");
         saveMachineConf();
      }
   }

   public void syncDisconnectTimeoutToFile(String disconnectTimeout) {
      log.info("Save disconnect timeout " + disconnectTimeout);
      synchronized (this) {
         machineConf.put("disconnectTimeout", disconnectTimeout);
         saveMachineConf();
      }
   }

   /*
    * FIPS mode keeps the agent's key pair out of the machine config file, in a
    * keystore in the JMS keystore directory.
    */
   public boolean update_machine_keypair(String privateKey, String publicKey) {
      if (StringUtils.isEmpty(privateKey) || StringUtils.isEmpty(publicKey)) {
         return false;
      }
      Path path = Paths.get(getJmsKeystoreDirectory(), AGENT_KEYPAIR_FILE);
      try {
         KeyStore.PasswordProtection password = getJmsKeystorePassword();
         KeyStore ks = KeyStore.getInstance("PKCS12");
         ks.load(null, null);
         ks.setEntry(PRIVATE_KEY_ALIAS, new KeyStore.SecretKeyEntry(
               new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "AES")), password);
         ks.setEntry(PUBLIC_KEY_ALIAS, new KeyStore.SecretKeyEntry(
               new SecretKeySpec(publicKey.getBytes(StandardCharsets.UTF_8), "AES")), password);
         Files.createDirectories(path.getParent());
         try (OutputStream out = Files.newOutputStream(path)) {
            ks.store(out, password.getPassword());
         }
         log.info("Stored the machine key pair in " + path);
         return true;
      } catch (Exception e) {
         log.error("Failed to store the machine key pair in " + path + ": " + e);
         return false;
      }
   }

   private String readStoredKey(String alias) {
      Path path = Paths.get(getJmsKeystoreDirectory(), AGENT_KEYPAIR_FILE);
      try (InputStream in = Files.newInputStream(path)) {
         KeyStore.PasswordProtection password = getJmsKeystorePassword();
         KeyStore ks = KeyStore.getInstance("PKCS12");
         ks.load(in, password.getPassword());
         KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(alias, password);
         return entry == null ? null : new String(entry.getSecretKey().getEncoded(), StandardCharsets.UTF_8);
      } catch (NoSuchFileException e) {
         return null;
      } catch (Exception e) {
         log.error("Failed to read the machine key pair from " + path + ": " + e);
         return null;
      }
   }

   /* The broker connection's key pair; nothing here encrypts with it. */
   public void setEncryptionKey(KeyPair encryptionKey) {
   }

   /* Hands the TLS settings the broker sent for the agent's client connections to JSSE */
   public void configureSSL() {
      setTlsProperty("jdk.tls.client.protocols", get("clientProtocols"));
      setTlsProperty("jdk.tls.client.cipherSuites", get("clientCipherSuites"));
      setTlsProperty("jdk.tls.namedGroups", get("namedGrps"));
      setTlsProperty("jdk.tls.client.SignatureSchemes", get("clientSigSchemes"));
   }

   private void setTlsProperty(String name, String value) {
      if (StringUtils.isNotEmpty(value)) {
         log.debug("Set " + name + "=" + value);
         System.setProperty(name, value);
      }
   }

   public Lock getLoadConfLock() {
      return loadConfLock;
   }

   public void SetAgentShutDown(boolean agentShutDown) {
      this.agentShutDown = agentShutDown;
   }

   // ---- UEM (DEM) ----

   private String getUEMMountPoint() {
      return get("UEMMountPoint", "/var/vmware/uem");
   }

   public boolean mountUEMFolder() {
      synchronized (this) {
         uemMountManager = new UEMMountManager(get("UEMMountScript"), get("UEMUmountScript"),
               get("UEMNetworkPath"), getUEMMountPoint(), getInt("UEMMountTimeout", 30000));
      }
      return uemMountManager.mount();
   }

   public synchronized boolean unmountUEMFolder() {
      if (uemMountManager == null) {
         return true;
      }
      return uemMountManager.umount();
   }

   /* Reads the DEM policies that apply to the client of a desktop */
   public boolean initUEMPolicy(String clientIP, String clientLocation, String clientPlatform, long desktopId) {
      UEMPolicy policy = new UEMPolicy(getUEMMountPoint(), clientIP, clientLocation, clientPlatform);
      if (!policy.getDEMSettings()) {
         log.error("Failed to read the DEM policies for desktop " + desktopId);
         return false;
      }
      uemAdapters.put(desktopId, new UEMBlastAdapter(policy));
      return true;
   }

   public UEMBlastAdapter getUemAdapter(long desktopId) {
      return uemAdapters.get(desktopId);
   }

   public void removeUEMAdapter(long desktopId) {
      uemAdapters.remove(desktopId);
   }

   public void cleanUEMPolicy() {
      uemAdapters.clear();
   }

   private UEMBlastAdapter uemAdapterOf(long desktopId) {
      return getUEMEnable() ? uemAdapters.get(desktopId) : null;
   }

   // ---- value lookup ----

   private synchronized String get(String key) {
      String value = machineConf.get(key);
      return value != null ? value : settings.get(key);
   }

   private String get(String key, String defaultValue) {
      String value = get(key);
      return StringUtils.isEmpty(value) ? defaultValue : value;
   }

   private boolean getBool(String key, boolean defaultValue) {
      String value = get(key);
      return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
   }

   private int getInt(String key, int defaultValue) {
      String value = get(key);
      if (StringUtils.isBlank(value)) {
         return defaultValue;
      }
      try {
         return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
         log.warn("Invalid " + key + " " + value + ", using " + defaultValue);
         return defaultValue;
      }
   }

   private double getDouble(String key, double defaultValue) {
      String value = get(key);
      if (StringUtils.isBlank(value)) {
         return defaultValue;
      }
      try {
         return Double.parseDouble(value.trim());
      } catch (NumberFormatException e) {
         log.warn("Invalid " + key + " " + value + ", using " + defaultValue);
         return defaultValue;
      }
   }

   private Map<String, String> readMapping(String key) {
      String file = get(key);
      if (StringUtils.isEmpty(file)) {
         return null;
      }
      try {
         return readKeyValueFile(Paths.get(file));
      } catch (IOException e) {
         log.error("Failed to read " + key + " file " + file + ": " + e);
         return null;
      }
   }

   private synchronized String getMachineConfigFile() {
      return StringUtils.defaultIfEmpty(settings.get("MachineConfigFile"), DEFAULT_MACHINE_CONFIG_FILE);
   }

   // ---- the machine ----

   public String getName() {
      return get("Name", localHostName);
   }

   public String getServerDn() {
      return get("ServerDn");
   }

   public String getServerDnsName() {
      return get("ServerDnsName", localDnsName);
   }

   public String getServerPoolDn() {
      return get("ServerPoolDn");
   }

   public String getIdentity() {
      return get("Identity", "");
   }

   public String getPrivateKeyAsString() {
      String key = get("PrivateKey");
      if (StringUtils.isEmpty(key) && getFIPSEnable()) {
         key = readStoredKey(PRIVATE_KEY_ALIAS);
      }
      return key;
   }

   public String getBrokerPublicKeyAsString() {
      return get("BrokerPublicKey");
   }

   /* The brokers, separated by spaces */
   @Override
   public String getBrokersAsString() {
      return get("Brokers");
   }

   public MsMode getMsMode() {
      String mode = get("MsMode");
      if (StringUtils.isBlank(mode)) {
         return MsMode.OFF;
      }
      try {
         return MsMode.valueOf(mode.trim().toUpperCase());
      } catch (IllegalArgumentException e) {
         log.error("Unknown message security mode " + mode + ", using " + MsMode.OFF);
         return MsMode.OFF;
      }
   }

   @Override
   public int getAsyncSessionSeconds() {
      return getInt("AsyncSessionSeconds", 150);
   }

   public int getAsyncInitialDelay() {
      return getInt("AsyncInitialDelay", 30);
   }

   public boolean isManaged() {
      return getBool("Managed", false);
   }

   public String getHostName() {
      return get("HostName");
   }

   public String getRunOnceScript() {
      return get("RunOnceScript");
   }

   public String getRunOnceScriptTimeout() {
      return get("RunOnceScriptTimeout");
   }

   public boolean getRunonce() {
      return getBool("Runonce", false);
   }

   public boolean getUseSVI() {
      return getBool("UseSVI", false);
   }

   public boolean getSviState() {
      return getBool("SviState", false);
   }

   public boolean isDelFailedClonedVM() {
      return getBool("DelFailedClonedVM", false);
   }

   public boolean getRemoteConfig() {
      return getBool("RemoteConfig", false);
   }

   // ---- the broker's session settings ----

   /* Minutes after a disconnect until logoff (-1: at once), null when the broker set none */
   public String getDisconnectTimeout() {
      return get("DisconnectTimeout");
   }

   /* Minutes (-1: at once, 0: never) */
   public int getEmptySessionTimeout() {
      return getInt("EmptySessionTimeout", 0);
   }

   public boolean getEmptySessionLogoff() {
      return getBool("EmptySessionLogoff", false);
   }

   /* Seconds */
   public int getEmptySessionDelay() {
      return getInt("EmptySessionDelay", 0);
   }

   /* Minutes (0: none) */
   public int getPreLaunchSessionTimeout() {
      return getInt("PreLaunchSessionTimeout", 0);
   }

   /* Minutes */
   public int getCustomPendingSessionTimeout() {
      return getInt("CustomPendingSessionTimeout", 2);
   }

   /* Seconds */
   public int getCustomSsoTimeout() {
      return getInt("CustomSsoTimeout", 60);
   }

   public int getMaxSessions() {
      return getInt("MaxSessions", isSingletonMode() ? 1 : 50);
   }

   public int getMaxSessionsBuffer() {
      return getInt("MaxSessionsBuffer", 1);
   }

   public int getMaxSessionThreads() {
      return getInt("MaxSessionThreads", 10);
   }

   public int getStartStormThrottle() {
      return getInt("StartStormThrottle", 5);
   }

   // ---- this machine ----

   public boolean isSingletonMode() {
      return getBool("SingletonMode", true);
   }

   public boolean isConsoleMode() {
      return getBool("ConsoleMode", false);
   }

   public boolean isIPCEnabled() {
      return getBool("IPCEnabled", true);
   }

   public boolean useIPv6() {
      return getBool("UseIPv6", false);
   }

   public String getSubnet() {
      return get("Subnet");
   }

   public String getSubnet6() {
      return get("Subnet6");
   }

   public String getDomain() {
      return get("Domain");
   }

   public String getFqdnDomain() {
      return get("FqdnDomain");
   }

   public String getDomainController() {
      return get("DomainController");
   }

   /* The distribution, by default the ID of /etc/os-release */
   public String getPlatform() {
      return get("Platform", StringUtils.defaultIfEmpty(StringUtils.strip(osRelease.get("ID"), "\"'"), "Linux"));
   }

   public String getOsVersionMajor() {
      return get("OsVersionMajor", osVersionPart(0));
   }

   public String getOsVersionMinor() {
      return get("OsVersionMinor", osVersionPart(1));
   }

   private String osVersionPart(int i) {
      String[] parts = StringUtils.split(StringUtils.strip(osRelease.get("VERSION_ID"), "\"'"), '.');
      return parts != null && parts.length > i ? parts[i] : "0";
   }

   public String getAgentBuildVersion() {
      return Version.getVersion();
   }

   public String getAgentBuildNum() {
      return Version.getBuild();
   }

   public static String getProductTxtFileName() {
      return PRODUCT_TXT_FILE;
   }

   public String getProgramDesktopDaemon() {
      return get("ProgramDesktopDaemon");
   }

   public String getProgramBlastServer() {
      return get("ProgramBlastServer");
   }

   public int getLogCnt() {
      return getInt("LogCnt", -1);
   }

   // ---- protocol and certificates ----

   public Protocol getProtocol() {
      String protocol = get("Protocol", Protocol.BLAST.name());
      try {
         return Protocol.valueOf(protocol.trim().toUpperCase());
      } catch (IllegalArgumentException e) {
         log.error("Unknown protocol " + protocol + ", using " + Protocol.BLAST);
         return Protocol.BLAST;
      }
   }

   public int getProtocolPort() {
      return getInt("ProtocolPort", 22443);
   }

   public String getCertificatePath() {
      return get("CertificatePath", "/etc/vmware/ssl/rui.crt");
   }

   public String getBlastKeystorePath() {
      return get("BlastKeystorePath", "/etc/vmware/jms/blast.agent");
   }

   public String getJmsKeystoreDirectory() {
      return get("JmsKeystoreDirectory", "/etc/vmware/jms");
   }

   public KeyStore.PasswordProtection getJmsKeystorePassword() {
      return new KeyStore.PasswordProtection(get("JmsKeystorePassword", "").toCharArray());
   }

   public String getSslCertName() {
      return get("SslCertName", "vmwblastcert");
   }

   public String getSslKeyName() {
      return get("SslKeyName", "vmwblastkey");
   }

   public String getSslCiphers() {
      return get("SslCiphers");
   }

   public String getSslProtocols() {
      return get("SslProtocols");
   }

   public String getTlsCurves() {
      return get("TlsCurves");
   }

   public boolean isSslCipherServerPreference() {
      return getBool("SslCipherServerPreference", false);
   }

   public boolean getFIPSEnable() {
      return getBool("FIPSEnable", false);
   }

   public boolean isKeyringsEnabled() {
      return keyringsFlag;
   }

   public void setKeyringsFlag(boolean keyringsFlag) {
      this.keyringsFlag = keyringsFlag;
   }

   // ---- features ----

   public boolean isSsoInstalled() {
      return getBool("SsoInstalled", false);
   }

   public boolean isTrueSsoInstalled() {
      return getBool("TrueSsoInstalled", false);
   }

   public boolean isEnableSSO() {
      return getBool("EnableSSO", true);
   }

   public String getSsoUserFormat() {
      return get("SsoUserFormat");
   }

   public String getSsoDesktopType() {
      return get("SsoDesktopType");
   }

   public boolean isVADCInstalled() {
      return getBool("VADCInstalled", false);
   }

   public synchronized boolean isHelpDeskEnabled() {
      return helpDeskFlag != null ? helpDeskFlag : getBool("HelpDeskEnabled", false);
   }

   public synchronized void setHelpDeskFlag(boolean helpDeskFlag) {
      this.helpDeskFlag = helpDeskFlag;
   }

   public boolean supportRemoteApp() {
      return getBool("SupportRemoteApp", false);
   }

   public boolean isCDRInstalled() {
      return getBool("CDRInstalled", false);
   }

   public boolean isCDRLocalEnable() {
      return getBool("CDRLocalEnable", true);
   }

   /* The desktop's DEM policy when it has one, else the local setting */
   public boolean isCDREnable(long desktopId) {
      UEMBlastAdapter adapter = uemAdapterOf(desktopId);
      if (adapter != null && adapter.getCDREnable() != null) {
         return adapter.getCDREnable();
      }
      return isCDRLocalEnable();
   }

   public boolean isClipboardInstalled() {
      return getBool("ClipboardInstalled", false);
   }

   public boolean isClipboardEnable(long desktopId) {
      UEMBlastAdapter adapter = uemAdapterOf(desktopId);
      if (adapter != null && adapter.getClipboardEnable() != null) {
         return adapter.getClipboardEnable();
      }
      return getBool("ClipboardEnable", true);
   }

   public boolean isPrinterRedirInstalled() {
      return getBool("PrinterRedirInstalled", false);
   }

   public boolean isPrinterRedirEnabled(long desktopId) {
      return getBool("PrinterRedirEnabled", true);
   }

   public boolean isUsbInst() {
      return getBool("UsbInst", false);
   }

   public boolean isUSBLocalEnable() {
      return getBool("USBLocalEnable", true);
   }

   /* With DEM the desktop's policy file decides, else the local setting */
   public boolean canLaunchUSBServer() {
      return getUEMEnable() || isUSBLocalEnable();
   }

   public boolean isCollabInst() {
      return getBool("CollabInst", false);
   }

   public boolean isCollaborationEnabled() {
      return getBool("CollaborationEnabled", true);
   }

   public String getCollabUIPath() {
      return get("CollabUIPath");
   }

   public boolean isDpiSyncEnable() {
      return getBool("DpiSyncEnable", true);
   }

   public boolean isBlockScreenCaptureLocalEnable() {
      return getBool("BlockScreenCaptureLocalEnable", false);
   }

   public boolean isLocaleSyncEnabled() {
      return getBool("LocaleSyncEnabled", false);
   }

   public boolean isKeyboardLayoutSyncEnable() {
      return getBool("KeyboardLayoutSyncEnable", true);
   }

   /* Read from the KeyboardLayoutMapping file: hex layout code=layout lines */
   public Map<Long, String> GetKeyboardLayoutMapping() {
      Map<String, String> lines = readMapping("KeyboardLayoutMapping");
      if (lines == null) {
         return null;
      }
      Map<Long, String> mapping = new HashMap<Long, String>();
      for (Map.Entry<String, String> e : lines.entrySet()) {
         try {
            mapping.put(Long.valueOf(e.getKey(), 16), e.getValue());
         } catch (NumberFormatException ex) {
            log.warn("Invalid keyboard layout code " + e.getKey());
         }
      }
      return mapping;
   }

   /* Read from the KeyboardLanguageMapping file: language code=layout lines */
   public Map<String, String> GetKeyboardLanguageMapping() {
      return readMapping("KeyboardLanguageMapping");
   }

   public boolean getEndpointVPNEnable() {
      return getBool("EndpointVPNEnable", false);
   }

   public boolean getUEMEnable() {
      return getBool("UEMEnable", false);
   }

   public boolean isVmwMemEnabled() {
      return getBool("VmwMemEnabled", false);
   }

   public boolean isVmwGreeterEnabled() {
      return getBool("VmwGreeterEnabled", false);
   }

   public String getAppIconDir() {
      return get("AppIconDir", InstalledAppManager.APP_ICON_DIR);
   }

   public String getAppXmlFile() {
      return get("AppXmlFile", InstalledAppManager.APP_XML_FILE);
   }

   // ---- load balancing ----

   public double getLbCpuWeightage() {
      return getDouble("LbCpuWeightage", 5);
   }

   public double getLbMemWeightage() {
      return getDouble("LbMemWeightage", 5);
   }

   public double getLbDiskWeightage() {
      return getDouble("LbDiskWeightage", 5);
   }

   public double getLbSessionCountWeightage() {
      return getDouble("LbSessionCountWeightage", 5);
   }

   public String getLbCustomScript() {
      return get("LbCustomScript");
   }

   public String getLbCustomScriptResult() {
      return get("LbCustomScriptResult");
   }

   public boolean getLbNvidiaGPUMemoryUsageEnable() {
      return getBool("LbNvidiaGPUMemoryUsageEnable", false);
   }

   /* Seconds */
   public int getLbPoolInterval() {
      return getInt("LbPoolInterval", 30);
   }

   // ---- scripts ----

   public String getScriptCleanLog() {
      return get("ScriptCleanLog");
   }

   public String getScriptConsoleMode() {
      return get("ScriptConsoleMode");
   }

   public String getScriptControlExtension() {
      return get("ScriptControlExtension");
   }

   public String getScriptPostConnection() {
      return get("ScriptPostConnection");
   }

   public String getScriptPostLogin() {
      return get("ScriptPostLogin");
   }

   public String getScriptPostLoginUser() {
      return get("ScriptPostLoginUser");
   }

   public String getScriptRunAppScanner() {
      return get("ScriptRunAppScanner");
   }

   public String getScriptRunAutorandr() {
      return get("ScriptRunAutorandr");
   }

   public String getScriptSsoConfigDesktopType() {
      return get("ScriptSsoConfigDesktopType");
   }

   public String getScriptStartBlastWorker() {
      return get("ScriptStartBlastWorker");
   }

   public String getScriptStartCDR() {
      return get("ScriptStartCDR");
   }

   public String getScriptStartClipboard() {
      return get("ScriptStartClipboard");
   }

   public String getScriptStartPrintRedir() {
      return get("ScriptStartPrintRedir");
   }

   public String getScriptStartRdeServer() {
      return get("ScriptStartRdeServer");
   }

   public String getScriptStartUsbRedir() {
      return get("ScriptStartUsbRedir");
   }
}

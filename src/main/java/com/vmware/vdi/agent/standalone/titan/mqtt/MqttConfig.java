/*
 * Holds the MQTT connection settings and the pairing data for one agent, as plain mutable fields
 * with no synchronization. The fields are filled from a gateway JSON reply
 * (initCredentialsFromJSON), a JSON spec file (readLCMSpec) and a properties file
 * (loadMqttConfig), and storePairingDataToFile writes part of them back to that properties file.
 * loadMqttConfig changes only the fields whose keys are present in the file, so values set earlier
 * by another loader survive it. readLCMSpec sets the template id, VM id and identity that
 * isLCMSpecDataComplete checks together. The agent config given to the constructor is read only by
 * getAgentVersion.
 */
package com.vmware.vdi.agent.standalone.titan.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vdi.agent.common.JsonUtils;
import com.vmware.vdi.agent.standalone.StandaloneAgentConfig;
import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Responsible for storing configuration information about Mqtt connection (server host, server port,
 * connection credentials, LCM configuration (templateId, vmId, identity, OTP, ODC identity, domain name, ou etc))
 */
public class MqttConfig {
  private static final Logger log = Logger.getLogger(MqttConfig.class);
  /**
   * Stays null until setKeyPair is called, so getPublicKey and getPrivateKey need that call first
   * or they throw NullPointerException.
   */
  private KeyPair keyPair = null;
  private String clientCSRString; // certificate signing request dumped in a string for Base64 encoding
  private String identity;

  private String vmId;

  private String otpUrl;
  private String templateId;
  private String oneTimePassword;
  private boolean skipDomainJoin;
  private String edgeId;
  private String sslCertThumbprint;
  /**
   * Domain, default OU and CA identity start as empty strings, so storePairingDataToFile has a
   * non-null value to hand to Properties.setProperty even if no file or spec ever set them.
   */
  private String domain = "";
  private String domainUser;
  private String defaultOU = "";
  private String caIdentity = "";

  private boolean wsEnabled;
  private boolean sslEnabled;
  private String caCrt;
  private String clientCrt;
  private String clientKey;
  private String agentBootstrapTopic;
  private String agentStatusTopic;
  private String serverHost;
  private int serverPort;

  /**
   * These keys are shared by loadMqttConfig and storePairingDataToFile, so renaming one changes
   * the file format and files written under the old key no longer load that value.
   */
  private static final String PARAM_SERVER_HOST = "SERVER_HOST";
  private static final String PARAM_SERVER_PORT = "SERVER_PORT";
  private static final String PARAM_VMID = "VM_ID";
  private static final String PARAM_TEMPLATEID = "TEMPLATE_ID";
  private static final String PARAM_IDENTITY = "IDENTITY";
  private static final String PARAM_SKIP_DOMAIN_JOIN = "SKIP_DOMAIN_JOIN";
  private static final String PARAM_SSLCERTTHUMBPRINT = "SSLCERTTHUMBPRINT";

  private static final String PARAM_WS_ENABLED = "WS_ENABLED";
  private static final String PARAM_SSL_ENABLED = "SSL_ENABLED";
  private static final String PARAM_BOOTSTRAP_TOPIC = "BOOTSTRAP_TOPIC";
  private static final String PARAM_STATUS_TOPIC = "STATUS_TOPIC";

  private static final String PARAM_DOMAIN = "DOMAIN";
  private static final String PARAM_DOMAIN_USER = "DOMAIN_USER";
  private static final String PARAM_OU = "DEFAULT_OU";
  private static final String PARAM_CA_IDENTITY = "CA_IDENTITY";

  private static final String PARAM_EDGE_ID = "EDGE_ID";
  private static final String PARAM_SSO_READY = "SSO_READY";


  /**
   * 1 * 60 gives 60 seconds; there is no setter, so every instance reports 60 through its getter.
   */
  private int MQTT_STARTUP_LCM_SPEC_WAIT_INTERVAL_SEC = 1 * 60; // sec
  private StandaloneAgentConfig agentConfig;

  //Keep a reference to the agentConfig
  public MqttConfig(StandaloneAgentConfig agentConfig) {
    this.agentConfig =  agentConfig;
  }

  public void setTemplateId(String templateId) {
    this.templateId = templateId;
  }

  public String getTemplateId() {
    return this.templateId;
  }

  public void setVmId(String vmId) {
    this.vmId = vmId;
  }

  public String getVmId() {
    return this.vmId;
  }

  public void setIdentity(String identity) { this.identity = identity; }

  public String getIdentity() { return this.identity; }

  public void setOtpUrl(String otpUrl) {
    this.otpUrl = otpUrl;
  }

  public String getOtpUrl() { return this.otpUrl; }

  public void setKeyPair(KeyPair keyPair) {
    this.keyPair = keyPair;
  }

  public KeyPair getKeyPair () {
    return this.keyPair;
  }

  /**
   * Dereferences keyPair directly, so it throws NullPointerException when no key pair has been
   * set; getPrivateKey below behaves the same way.
   */
  public PublicKey getPublicKey() {
    return this.keyPair.getPublic();
  }

  public PrivateKey getPrivateKey() {
    return this.keyPair.getPrivate();
  }

  public void setClientCSRString(String csrString) {
    this.clientCSRString = csrString;
  }

  public String getClientCSRString() {
    return this.clientCSRString;
  }

  public String getOtp() { return this.oneTimePassword; }

  public void setOtp(String oneTimePassword) {
    this.oneTimePassword = oneTimePassword;
  }

  public boolean isSkipDomainJoin() { return skipDomainJoin; }

  public void setSkipDomainJoin(boolean skipDomainJoin) {
    this.skipDomainJoin = skipDomainJoin;
  }

  public String getEdgeId() { return this.edgeId; }

  public void setEdgeId(String edgeId) {
    this.edgeId = edgeId;
  }

  public String getDomain() { return this.domain; }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getDomainUser() { return this.domainUser; }

  public void setDomainUser(String username) {
    this.domainUser = username;
  }

  public String getDefaultOU() { return this.defaultOU; }

  public void setDefaultOU(String defaultOU) {
    this.defaultOU = defaultOU;
  }

  public String getCAIdentity() { return this.caIdentity; }

  public void setCAIdentity(String caIdentity) {
    this.caIdentity = caIdentity;
  }

  public void setSSLCertThumbprint(String thumbPrint) {
    this.sslCertThumbprint = thumbPrint;
  }
  public String getSSLCertThumbprint() { return this.sslCertThumbprint; }

  public int getMQTT_STARTUP_LCM_SPEC_WAIT_INTERVAL_SEC() { return MQTT_STARTUP_LCM_SPEC_WAIT_INTERVAL_SEC; }

  public void setServerHost(String serverHost) {
    this.serverHost = serverHost;
  }
  public String getServerHost() { return this.serverHost; }

  public void setServerPort(int serverPort) {
    this.serverPort = serverPort;
  }
  public int getServerPort() { return this.serverPort; }

  public void setWsEnabled(boolean wsEnabled) {
    this.wsEnabled = wsEnabled;
  }
  public boolean isWsEnabled() { return this.wsEnabled; }

  public void setSslEnabled(boolean sslEnabled) {
    this.sslEnabled = sslEnabled;
  }
  public boolean isSslEnabled() { return this.sslEnabled; }

  public void setCaCrt(String ca) {
    this.caCrt = ca;
  }
  public String getCaCrt() { return this.caCrt; }

  public void setClientCrt(String crt) {
    this.clientCrt = crt;
  }
  public String getClientCrt() { return this.clientCrt; }

  public void setClientKey(String key) {
    this.clientKey = key;
  }
  public String getClientKey() { return this.clientKey; }

  public void setAgentBootstrapTopic(String bootstrapTopic) {
    this.agentBootstrapTopic = bootstrapTopic;
  }
  public String getAgentBootstrapTopic() { return this.agentBootstrapTopic; }

  public void setAgentStatusTopic(String statusTopic) {
    this.agentStatusTopic = statusTopic;
  }
  public String getAgentStatusTopic() { return this.agentStatusTopic; }

  /**
   * Only "true" in any letter case, such as "TRUE", gives true; "yes", "1" or "" all give false,
   * and callers first check that the text is present.
   */
  private boolean getBooleanValue(String stringValue)
  {
    if(stringValue.equalsIgnoreCase("true"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Joins build version and build number with a dot, so a version "2.1" and build "42" give
   * "2.1.42".
   */
  public String getAgentVersion()
  {
    return agentConfig.getAgentBuildVersion() + "." + agentConfig.getAgentBuildNum();
  }

  /*
      Get Mqtt connection data from gw http connection response
     {
              "mqttServerHost": "https://localhost:1883",
              "mqttServerPort": "8883",
              "wsEnabled": "false",
              "sslEnabled": "true",
              "caCrt": "47 65 74 20 53 74 61 72 74 65 64",
              "clientCrt": "47 65 74 20 53 74 61 72 74 65 64",
              "agentBootstrapTopic": "agent/bootstrap",
              "agentStatusTopic": "agent/status"

             }
  */
  public boolean initCredentialsFromJSON(String res) {
    // Malformed JSON makes readTree throw, which the catch below turns into a false result.
    try {
      ObjectMapper obMapper = new ObjectMapper();
      JsonNode resultNode = obMapper.readTree(res);

      // A reply carrying an "errors" or "code" field counts as a failure whatever else it holds,
      // and no field is changed.
      if (resultNode.has("errors")) {
        JsonNode errorsNode = resultNode.get("errors");
        log.error("Error to get Credentials: " + errorsNode.toString());
        return false;
      } else if(resultNode.has("code")) {
        log.error(resultNode.toString());
        return false;
      }
      String mqttServerHost = com.vmware.vdi.agent.common.JsonUtils.getText(resultNode, "mqttServerHost");
      String mqttServerPort = com.vmware.vdi.agent.common.JsonUtils.getText(resultNode, "mqttServerPort");
      String wsEnabled = com.vmware.vdi.agent.common.JsonUtils.getText(resultNode, "wsEnabled");
      String sslEnabled = com.vmware.vdi.agent.common.JsonUtils.getText(resultNode, "sslEnabled");
      String caCrt = com.vmware.vdi.agent.common.JsonUtils.getText(resultNode, "caCrt");
      String clientCrt = com.vmware.vdi.agent.common.JsonUtils.getText(resultNode, "clientCrt");
      String agentBootstrapTopic = com.vmware.vdi.agent.common.JsonUtils.getText(resultNode, "agentBootstrapTopic");
      String agentStatusTopic = com.vmware.vdi.agent.common.JsonUtils.getText(resultNode, "agentStatusTopic");

      // Six values are required and checked before any setter runs, so a rejected reply leaves the
      // object untouched; the two topics are optional and are stored below even when empty,
      // replacing earlier values.
      if (StringUtils.isEmpty(mqttServerHost) ||
              StringUtils.isEmpty(mqttServerPort) ||
              StringUtils.isEmpty(wsEnabled) ||
              StringUtils.isEmpty(sslEnabled) ||
              StringUtils.isEmpty(caCrt) ||
              StringUtils.isEmpty(clientCrt)){
        log.debug("Missing some Mqtt connection data.");
        return false;
      }

      setServerHost(mqttServerHost);
      // A non-numeric port such as "88a3" makes Integer.valueOf throw; the catch returns false,
      // but the host set on the line above stays changed.
      setServerPort(Integer.valueOf(mqttServerPort));
      setWsEnabled(getBooleanValue(wsEnabled));
      setSslEnabled(getBooleanValue(sslEnabled));
      // The decoded bytes become a String in the platform default charset.
      setCaCrt(new String(Base64.decode(caCrt)));
      setClientCrt(new String(Base64.decode(clientCrt)));
      setAgentBootstrapTopic(agentBootstrapTopic);
      setAgentStatusTopic(agentStatusTopic);

    } catch (Exception e) {
      log.error("Failed to parse credentials from response in json , error: " + e );
      return false;
    }
    return true;
  }

  /**
   * Checks only the three values readLCMSpec sets together; edge id, one-time password and
   * connection fields are not required here.
   */
  public boolean isLCMSpecDataComplete() {
    if (StringUtils.isEmpty(this.getTemplateId()) ||
            StringUtils.isEmpty(this.getVmId()) ||
            StringUtils.isEmpty(this.getIdentity())){
      log.debug("Missing some LCM configuration data.");
      return false;
    }
    return true;
  }

  /*
  Return true if LCM configuration data exists
  templatedID=5, vmID=5_1, agentID=5_1, bootstrap required.
  */
  public boolean existsLCMConfigurationData(String mqttConfigFile) {
    // Loading the file overwrites fields of this object as a side effect, even when the data then
    // proves incomplete.
    boolean exists =  false;
    if(loadMqttConfig(mqttConfigFile))
    {
      exists = isLCMSpecDataComplete();

      log.debug("LCM configuration data. templatedID=" + this.getTemplateId() +
              "vmID="+this.getVmId()+", agentID=" + this.getIdentity() +" , bootstrap required.");
    }
    else
    {
      return false;
    }
    return exists;
  }

  public void cleanLCMPairingConfiguration()
  {
    log.debug("Cleaning LCM temporary pairing configuration.");
    // Only the in-memory copies are cleared; storePairingDataToFile never writes these two values,
    // so the file is unaffected.
    this.setOtp(null);
    this.setOtpUrl(null);
  }

  //get LCM pairing related information from mqtt.config file.
  public boolean loadMqttConfig(String mqttConfigFile)
  {
    // A missing path or a path that is not a regular file, such as a directory, fails before any
    // field changes.
    if (StringUtils.isEmpty(mqttConfigFile) ||
            !Paths.get(mqttConfigFile).toFile().isFile()) {
        log.error("Faield to load mqtt config, file not found.");
        return false;
    }

    Properties parameters = new Properties();
    // The stream is closed by try-with-resources; a read failure returns false before any field is
    // assigned.
    try (FileInputStream in = new FileInputStream(mqttConfigFile))
    {
      parameters.load(in);
    }
    catch (Exception e) {
      log.debug("Failed to load configuration file: " + e.getMessage());
      return false;
    }

    // Each value is applied only when its key is present, so a file without EDGE_ID, for example,
    // keeps the edge id that readLCMSpec set.
    if(parameters.containsKey(PARAM_IDENTITY))
      this.setIdentity(parameters.getProperty(PARAM_IDENTITY));

    if(parameters.containsKey(PARAM_VMID))
      this.setVmId(parameters.getProperty(PARAM_VMID));

    if(parameters.containsKey(PARAM_TEMPLATEID))
      this.setTemplateId(parameters.getProperty(PARAM_TEMPLATEID));

    if(parameters.containsKey(PARAM_SERVER_HOST))
      this.setServerHost(parameters.getProperty(PARAM_SERVER_HOST));

    if(parameters.containsKey(PARAM_SERVER_PORT))
      this.setServerPort(Integer.valueOf(parameters.getProperty(PARAM_SERVER_PORT)));

    if(parameters.containsKey(PARAM_SKIP_DOMAIN_JOIN))
      this.setSkipDomainJoin(getBooleanValue(parameters.getProperty(PARAM_SKIP_DOMAIN_JOIN)));

    if(parameters.containsKey(PARAM_DOMAIN))
      this.setDomain(parameters.getProperty(PARAM_DOMAIN));
    if(parameters.containsKey(PARAM_DOMAIN_USER))
      this.setDomainUser(parameters.getProperty(PARAM_DOMAIN_USER));
    if(parameters.containsKey(PARAM_OU))
      this.setDefaultOU(parameters.getProperty(PARAM_OU));
    if(parameters.containsKey(PARAM_CA_IDENTITY))
      this.setCAIdentity(parameters.getProperty(PARAM_CA_IDENTITY));

    if(parameters.containsKey(PARAM_EDGE_ID))
      this.setEdgeId(parameters.getProperty(PARAM_EDGE_ID));

    if(parameters.containsKey(PARAM_WS_ENABLED))
      this.setWsEnabled(getBooleanValue(parameters.getProperty(PARAM_WS_ENABLED)));
    if(parameters.containsKey(PARAM_SSL_ENABLED))
      this.setSslEnabled(getBooleanValue(parameters.getProperty(PARAM_SSL_ENABLED)));
    if(parameters.containsKey(PARAM_BOOTSTRAP_TOPIC))
      this.setAgentBootstrapTopic(parameters.getProperty(PARAM_BOOTSTRAP_TOPIC));
    if(parameters.containsKey(PARAM_STATUS_TOPIC))
      this.setAgentStatusTopic(parameters.getProperty(PARAM_STATUS_TOPIC));
    return true;

  }

  /*
 save LCM pairing related information to mqtt.config file.
 */
  public boolean storePairingDataToFile(String mqttConfigFile) {
    // Only an empty path is rejected; the file need not exist, because FileOutputStream creates
    // it.
    if (StringUtils.isEmpty(mqttConfigFile)) {
      log.error("Faield to update mqtt config, the path is empty.");
      return false;
    }

    log.info(mqttConfigFile);

    Properties parameters = new Properties();
    // Properties.setProperty throws NullPointerException on a null value, and host, VM id,
    // template id and identity have no default, so they must be set, for example by readLCMSpec
    // and initCredentialsFromJSON, before this call; that exception is not caught here.
    parameters.setProperty(PARAM_SERVER_HOST, this.getServerHost());
    parameters.setProperty(PARAM_SERVER_PORT, String.valueOf(this.getServerPort()));
    parameters.setProperty(PARAM_VMID, this.getVmId());
    parameters.setProperty(PARAM_TEMPLATEID, this.getTemplateId());
    parameters.setProperty(PARAM_IDENTITY, this.getIdentity());
    // Empty optional values are left out of the file, so a later loadMqttConfig finds no key and
    // keeps whatever the field already holds.
    if(StringUtils.isNotEmpty(this.getEdgeId()))
      parameters.setProperty(PARAM_EDGE_ID, this.getEdgeId());
    // Written as "true" or "false", which getBooleanValue reads back unchanged.
    parameters.setProperty(PARAM_SKIP_DOMAIN_JOIN, String.valueOf(this.isSkipDomainJoin()));
    // Domain, OU, domain user and CA identity are written only when the domain join is not
    // skipped; with skipDomainJoin true these keys are omitted.
    if(this.isSkipDomainJoin() == false)
    {
      parameters.setProperty(PARAM_DOMAIN, this.getDomain());
      parameters.setProperty(PARAM_OU, this.getDefaultOU());
      if(StringUtils.isNotEmpty(this.getDomainUser()))
        parameters.setProperty(PARAM_DOMAIN_USER, this.getDomainUser());
      if(StringUtils.isNotEmpty(this.getCAIdentity()))
        parameters.setProperty(PARAM_CA_IDENTITY, this.getCAIdentity());
    }

    parameters.setProperty(PARAM_WS_ENABLED, String.valueOf(this.isWsEnabled()));
    parameters.setProperty(PARAM_SSL_ENABLED, String.valueOf(this.isSslEnabled()));
    if(StringUtils.isNotEmpty(this.getAgentBootstrapTopic()))
      parameters.setProperty(PARAM_BOOTSTRAP_TOPIC, this.getAgentBootstrapTopic());
    if(StringUtils.isNotEmpty(this.getAgentStatusTopic()))
      parameters.setProperty(PARAM_STATUS_TOPIC, this.getAgentStatusTopic());
    FileOutputStream fout = null;
    try {
      // Opening the stream truncates any existing file, so keys not set above, such as the
      // one-time password, do not survive a store.
      fout = new FileOutputStream(new File(mqttConfigFile));
      parameters.store(fout, null);
    }
    catch (Exception e) {
      log.debug("Failed to write to mqtt.config: " + e.getMessage());
      return false;
    } finally {
      try {
        fout.close();
      } catch (Exception e) {
        log.error("Failed to close outputstream: " + e.getMessage());
        return false;
      }
    }
    return true;
  }


  /*  Read Agent and dTemplate specification data from lcm file
   {
     "name": "test01",
     "description": "hello",
     "vmId": "agentId",
     "dTemplateId": "vpgId",
     "lcmClusterId": "test_cluster",
     "vmHub": {
          "url": "https://bootstrap.example:5671",
          "oneTimePassword": "yourOneTimeToken",
          "skipDomainJoin": "false"
          "sslCertThumbprint" :""
     },
    "edgeGateway":{
            "id": 1
    }
  }
 */
  public boolean readLCMSpec(String lcmSpecFileName) {
    //Read LCM spec JSON
    if (StringUtils.isEmpty(lcmSpecFileName) ||
            !Paths.get(lcmSpecFileName).toFile().isFile()) {
      // A missing spec file returns false without logging anything.
      return false;
    }

    File lcmJsonFile = new File(lcmSpecFileName).getAbsoluteFile();
    try {
      ObjectMapper obm = new ObjectMapper();
      // readTree throws on an unreadable file or malformed JSON, and the catch below turns that
      // into false.
      JsonNode root = obm.readTree(lcmJsonFile);

      // Ensure dTemplateId and vmId exist
      String dTemplateId = com.vmware.vdi.agent.common.JsonUtils.getText(root, "dTemplateId");
      if (StringUtils.isEmpty(dTemplateId)) {
        log.debug("LCM spec: dTemplateId is empty.");
        return false;
      }
      // Combined below with the template id; the sample spec's "vpgId" and "agentId" give the
      // identity "vpgId_agentId".
      String vmId = com.vmware.vdi.agent.common.JsonUtils.getText(root, "vmId");
      if (StringUtils.isEmpty(vmId)) {
        log.debug("LCM spec: Agent VM Id is empty.");
        return false;
      }
      //agent identity is dTemplateId_vmId
      String agentId = dTemplateId + "_" + vmId;

      // Ensure vmHub's URL and one-time-password exist
      JsonNode vmHubNode = null;
      // The vmHub object is required; its url later becomes the OTP URL and its oneTimePassword
      // the OTP.
      if (!root.has("vmHub")) {
        log.debug("LCM spec: Could not find vmHub property in JSON");
        return false;
      }
      vmHubNode = root.get("vmHub");

      String url = com.vmware.vdi.agent.common.JsonUtils.getText(vmHubNode, "url");
      if (StringUtils.isEmpty(url)) {
        log.debug("LCM spec: vmHub/url is empty.");
        return false;
      }
      String oneTimePassword = com.vmware.vdi.agent.common.JsonUtils.getText(vmHubNode, "oneTimePassword");
      if (StringUtils.isEmpty(oneTimePassword)) {
        log.debug("LCM spec: vmHub/oneTimePassword is empty.");
        return false;
      }

      //sslCertThumbprint is optional
      String sslCertThumbprint = com.vmware.vdi.agent.common.JsonUtils.getText(vmHubNode, "sslCertThumbprint");
      if( StringUtils.isNotEmpty(sslCertThumbprint))
      {
        // Only the text after the first '/' is kept, so "sha512/ab12" gives "ab12" and "a/b/c"
        // gives "b/c"; the value is stored at once, so it stays set even if a later check rejects
        // the spec.
        int index = sslCertThumbprint.indexOf('/');
        if (index > -1)
        {
          //Tolerate commonly used form sha512/[0-9abcdef]+  - Everything to the right of the '/'
          this.setSSLCertThumbprint(sslCertThumbprint.substring(index+1));
        }
        else {
          this.setSSLCertThumbprint(sslCertThumbprint);
        }
      }

      //Ensure skipDomainJoin exists
      String skipDomainJoinStr = com.vmware.vdi.agent.common.JsonUtils.getText(vmHubNode, "skipDomainJoin");
      if (StringUtils.isEmpty(skipDomainJoinStr)) {
        log.debug("LCM spec: Could not find vmHub/skipDomainJoin property.");
        return false;
      }
      // Any text other than "true" in any case, such as "no", passes the presence check above but
      // gives false.
      boolean skipDomainJoin = Boolean.parseBoolean(skipDomainJoinStr);

      // Ensure edgeGateway's edgeId exist
      JsonNode edgeNode = null;
      if (!root.has("edgeGateway")) {
        log.debug("LCM spec: Could not find edgeGateway property in JSON");
        return false;
      }
      edgeNode = root.get("edgeGateway");

      String edgeId = com.vmware.vdi.agent.common.JsonUtils.getText(edgeNode, "id");
      if (StringUtils.isEmpty(edgeId)) {
        log.debug("LCM spec: edgeId is empty.");
        return false;
      }
      // These setters run only after every check has passed, so a rejected spec leaves these seven
      // fields unchanged.
      setEdgeId(edgeId);
      setTemplateId(dTemplateId);
      setVmId(vmId);
      setIdentity(agentId);
      setOtpUrl(url);
      setOtp(oneTimePassword);
      setSkipDomainJoin(skipDomainJoin);
    } catch (Exception e) {
      log.error("Failed to read LCM spec file" + e.getMessage());
      return false;
    }
    return true;
  }
}

/*
 * Reports and changes the log levels of the agent core and of many plugin features. It edits
 * properties files and the log4j2 XML file, and sends set-log-level requests through IPC handlers.
 * A lazily created singleton builds, at construction, a table of feature attributes and the config
 * keys that hold each feature's level. setFeatureLogLevels either resets everything, changes all
 * features or changes one, then returns the same XML fragment getFeatureLogLevels produces. Levels
 * are read from three properties files with a fixed precedence and written back only into the
 * settings file, while the agent core level is the root logger level in the log4j2 file. The
 * loaded properties and the feature table are shared instance state, and they are reached only
 * through the two synchronized public methods.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.agent.standalone.SessionRecorder.SessionRecorderIPCHandler;
import com.vmware.vdi.agent.standalone.StandaloneAgent;
import com.vmware.vdi.agent.standalone.StandaloneAgentConfig;
import com.vmware.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.vmware.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class LogLevelHandler {
   /**
    * Besides error reporting, this logger's trace setting is what getAgentCoreLogLevel falls back
    * on when the log4j2 file was not changed within the last minute.
    */
   private static Logger log = Logger.getLogger(LogLevelHandler.class);
   /**
    * Created on the first getInstance call and kept from then on; the private constructor makes it
    * the only instance.
    */
   private static LogLevelHandler instance = null;

   /**
    * Supplies the install and enable flags used when building the feature table, and the
    * singleton-mode switch that decides which Blast server proxy keys are read and written.
    */
   private StandaloneAgentConfig config = null;
   /**
    * Maps a feature name to the one config key holding its level. It has entries for features that
    * may be absent from features, so callers check features first. Extension features are added
    * here too.
    */
   private HashMap<String, String> simpleKeys = null;
   /**
    * Maps a feature name to several config keys that the code addresses by position, so reordering
    * a list changes which key gets which value; for example, the third USB and proxy entries are
    * throttle keys, not levels.
    */
   private HashMap<String, List<String>> groupKeys = null;
   /**
    * Maps a feature name to its attributes: logLevel, featureDisplayName, associatedFeatures and
    * supportedLogLevels. logLevel is rewritten on every report and serialized into the XML.
    */
   private HashMap<String, HashMap<String, String>> features = null;
   /**
    * Holds the last error text; the same string is also returned to the caller.
    */
   private String errmsg = null;
   /**
    * In-memory copies of the three properties files. clear2LoadProperty refills each one from
    * disk, and only the settings copy is modified and saved by writeSettingsFile.
    */
   private Properties prop_usr_lib_vmware_settings = new Properties();
   private Properties prop_usr_lib_vmware_config = new Properties();
   private Properties prop_etc_vmware_config = new Properties();

   /**
    * Value of currentModifiedTime at the previous XML build, 0 before the first one.
    */
   private long lastModifiedTime = 0;
   /**
    * Epoch seconds of the latest setFeatureLogLevels call. It stays 0 until one happens, and
    * getFeatureLogLevels uses that to show untouched defaults as DEFAULT.
    */
   private long currentModifiedTime = 0;

   /**
    * Level names are compared ignoring case throughout; STR_DEFAULT is only a display value put
    * into features and is never written to a config file.
    */
   private static final String STR_INFO = "info";
   private static final String STR_DEBUG = "debug";
   private static final String STR_TRACE = "trace";
   private static final String STR_VERBOSE = "verbose";
   private static final String STR_TRUE = "true";
   private static final String STR_DEFAULT = "DEFAULT";

   /**
    * Feature names serve as the keys of features, simpleKeys and groupKeys and as element names in
    * the XML; setFeatureLogLevels lowercases the requested name before lookup.
    */
   private static final String NAME_AGENT_CORE = "agentcore";
   private static final String NAME_BLAST = "blast";
   private static final String NAME_CDR = "cdr";
   private static final String NAME_CLIPBOARD = "clipboard";
   private static final String NAME_USB = "usb";
   private static final String NAME_SMARTCARD = "smartcard";
   private static final String NAME_COLLABUI = "collabui";
   private static final String NAME_DPISYNC = "dpisync";
   private static final String NAME_WATERMARK = "watermark";
   private static final String NAME_PRINTER = "printredir";
   private static final String NAME_RDESVC = "rdesvc";
   private static final String NAME_TRUESSO = "truesso";
   private static final String NAME_RTAV = "rtav";
   private static final String NAME_VDPSERVICE = "vdpservice";
   private static final String NAME_APPSCANNER = "appscanner";
   private static final String NAME_HELPDESK = "helpdesk";
   private static final String NAME_BLAST_SERVER_PROXY = "blastserver";
   private static final String NAME_DESKTOP_DAEMON_CONTROLLER = "desktopdaemon";
   private static final String NAME_SESSION_RECORDER = "sessionrecorder";

   /**
    * Attribute names inside each feature's map; they become child element names in the XML.
    */
   private static final String LOGLEVEL = "logLevel";
   private static final String FEATURE_DISPLAY_NAME = "featureDisplayName";
   private static final String ASSOCIATED_FEATURES = "associatedFeatures";
   private static final String SUPPORTED_LOGLEVELS = "supportedLogLevels";
   /**
    * The settings file is the only properties file this class writes, and its values win on
    * lookup; resetLogLevels deletes it together with the usr-lib config file.
    */
   private static String PATH_USR_LIB_VMWARE_SETTINGS = "/usr/lib/vmware/settings";
   private static String PATH_USR_LIB_VMWARE_CONFIG = "/usr/lib/vmware/config";
   private static String PATH_ETC_VMWARE_CONFIG = "/etc/vmware/config";
   /**
    * The log4j2 XML file whose Root logger level is the agent core level; the extension file
    * optionally declares extra simple features.
    */
   private static String PATH_LOG4J2_XML_STANDALONE = "/usr/lib/vmware/viewagent/java/log4j2.xml";
   private static String PATH_LOGLEVEL_EXTENSION = "/etc/vmware/loglevel.conf";

   /**
    * Reads StandaloneAgent.getConfig() only on the first call, so later config changes do not
    * rebuild the feature table; synchronized so that concurrent first calls still create one
    * instance.
    */
   public static synchronized LogLevelHandler getInstance() {
      if (instance == null) {
         instance = new LogLevelHandler(StandaloneAgent.getConfig());
      }
      return instance;
   }

   /**
    * Building the feature table reads the etc config file, and the extension file if present, so
    * the set of features depends on those files at construction time.
    */
   private LogLevelHandler(StandaloneAgentConfig config) {
      this.config = config;
      initFeatures();
   }

   /**
    * Returns either the XML fragment or an error message, so callers must tell them apart by
    * content. level must be non-null unless reset is true, and feature must be non-null when it is
    * not "all". The timestamp is taken before any branch, so even a failed request moves
    * currentModifiedTime.
    */
   public synchronized String setFeatureLogLevels(boolean reset, String feature, String level) {
      currentModifiedTime = new Date().getTime() / 1000;
      if (reset) {
         return resetLogLevels();
      }
      // Lowercased so values written to the settings file are lowercase; the "all" check itself
      // ignores case.
      level = level.toLowerCase();
      if (StringUtils.equalsIgnoreCase(feature, "all")) {
         // For all features only these four generic names are accepted; each feature then maps
         // them through getMatchedLogLevel, since not every feature supports every level.
         if (!StringUtils.equalsIgnoreCase(STR_INFO, level) && !StringUtils.equalsIgnoreCase(STR_DEBUG, level)
               && !StringUtils.equalsIgnoreCase(STR_TRACE, level)
               && !StringUtils.equalsIgnoreCase(STR_VERBOSE, level)) {
            errmsg = "Invalid log level " + level + " is specified";
            log.error(errmsg);
            return errmsg;
         }
         if (!changeAllLogLevels(level)) {
            errmsg = "Failed to change loglevel " + level + " to all features";
            log.error(errmsg);
            return errmsg;
         }
      }
      else {
         feature = feature.toLowerCase();
         // Commas are added on both sides so only a whole entry matches, ignoring case: with
         // supported "INFO,DEBUG", level "debug" finds ",debug," in ",INFO,DEBUG,", while "deb"
         // does not match.
         if (!features.containsKey(feature)
               || !StringUtils.containsIgnoreCase("," + features.get(feature).get(SUPPORTED_LOGLEVELS) + ",", "," + level + ",")) {
            errmsg = "Invalid feature " + feature + " or level " + level + " is specified";
            log.error(errmsg);
            return errmsg;
         }
         if (!changeLogLevel(feature, level)) {
            errmsg = "Failed to change loglevel " + level + " to " + feature;
            log.error(errmsg);
            return errmsg;
         }
      }
      // After a successful change the result is re-read from the files rather than built from the
      // requested values.
      return getFeatureLogLevels();
   }

   /**
    * Rebuilds each feature's logLevel from the current files before serializing, so edits made
    * outside this class also show. Before any setFeatureLogLevels call, the agent core default
    * debug and the helpdesk default info are shown as DEFAULT; after one, they are shown by name.
    */
   public synchronized String getFeatureLogLevels() {
      String level = getAgentCoreLogLevel();
      // Agent core is debug level by default.
      if (currentModifiedTime == 0 && StringUtils.equalsIgnoreCase(level, STR_DEBUG)) {
         level = STR_DEFAULT;
      }
      // agentcore is always in features, so this put needs no presence check.
      features.get(NAME_AGENT_CORE).put(LOGLEVEL, level);
      if (features.containsKey(NAME_HELPDESK)) {
         // An empty answer aborts the whole report with an error string; the agent core value
         // stored above stays in the map.
         level = HelpdeskPlugin.getLogLevel();
         if (StringUtils.isEmpty(level)) {
            errmsg = "Failed to get helpdesk loglevel";
            log.error(errmsg);
            return errmsg;
         }
         if (currentModifiedTime == 0 && StringUtils.equalsIgnoreCase(level, STR_INFO)) {
            level = STR_DEFAULT;
         }
         features.get(NAME_HELPDESK).put(LOGLEVEL, level);
      }
      // Reloaded in full each time so keys removed from the files no longer count;
      // getLogLevelFromConfig only reads these in-memory copies.
      clear2LoadProperty(PATH_ETC_VMWARE_CONFIG);
      clear2LoadProperty(PATH_USR_LIB_VMWARE_CONFIG);
      clear2LoadProperty(PATH_USR_LIB_VMWARE_SETTINGS);
      // simpleKeys holds entries for features that may not be installed, hence the filter; a key
      // no file sets is shown as DEFAULT.
      simpleKeys.forEach((k, v) -> {
         if (features.containsKey(k)) {
            setLogLevel2Features(k, v);
         }
      });
      // DPI sync and watermark have no key of their own and show the RDE service level; rdesvc is
      // always in features, so its map exists.
      if (features.containsKey(NAME_DPISYNC)) {
         features.get(NAME_DPISYNC).put(LOGLEVEL, features.get(NAME_RDESVC).get(LOGLEVEL));
      }
      if (features.containsKey(NAME_WATERMARK)) {
         features.get(NAME_WATERMARK).put(LOGLEVEL, features.get(NAME_RDESVC).get(LOGLEVEL));
      }
      // Only the first Blast key is consulted; the VncServer keys after it do not affect the shown
      // level.
      setLogLevel2Features(NAME_BLAST, groupKeys.get(NAME_BLAST).get(0));
      if (features.containsKey(NAME_TRUESSO)) {
         // Index 0 is the enable flag and index 1 the level. An empty flag shows DEFAULT(Not
         // Enabled), "true" shows the level or info when it is unset, and any other non-empty flag
         // leaves the previous value in place.
         String enable = getLogLevelFromConfig(groupKeys.get(NAME_TRUESSO).get(0));
         level = getLogLevelFromConfig(groupKeys.get(NAME_TRUESSO).get(1));
         if (StringUtils.isEmpty(enable)) {
            features.get(NAME_TRUESSO).put(LOGLEVEL, "DEFAULT(Not Enabled)");
         }
         else {
            if (StringUtils.equalsIgnoreCase(enable, STR_TRUE)) {
               if (StringUtils.isEmpty(level)) {
                  features.get(NAME_TRUESSO).put(LOGLEVEL, STR_INFO);
               }
               else {
                  features.get(NAME_TRUESSO).put(LOGLEVEL, level);
               }
            }
         }
      }
      if (features.containsKey(NAME_RTAV)) {
         // Two keys are combined: both unset gives DEFAULT, one unset gives info, and otherwise
         // the less verbose of the two wins, so debug and trace give debug.
         setLogLevel2Features(NAME_RTAV, groupKeys.get(NAME_RTAV).get(0), groupKeys.get(NAME_RTAV).get(1));
      }
      if (features.containsKey(NAME_USB)) {
         // Only the two level keys are passed; the third USB key is the throttle setting.
         setLogLevel2Features(NAME_USB, groupKeys.get(NAME_USB).get(0), groupKeys.get(NAME_USB).get(1));
      }
      // In singleton mode only the server key is read; otherwise the server and proxy levels are
      // combined like RTAV's.
      if (config.isSingletonMode()) {
         setLogLevel2Features(NAME_BLAST_SERVER_PROXY, groupKeys.get(NAME_BLAST_SERVER_PROXY).get(0));
      }
      else {
         setLogLevel2Features(NAME_BLAST_SERVER_PROXY, groupKeys.get(NAME_BLAST_SERVER_PROXY).get(0),
               groupKeys.get(NAME_BLAST_SERVER_PROXY).get(1));
      }
      // All three daemon, worker and controller keys must be set for a named level; any single
      // unset key gives info, and all unset gives DEFAULT.
      setLogLevel2Features(NAME_DESKTOP_DAEMON_CONTROLLER, groupKeys.get(NAME_DESKTOP_DAEMON_CONTROLLER).get(0),
                           groupKeys.get(NAME_DESKTOP_DAEMON_CONTROLLER).get(1),
                           groupKeys.get(NAME_DESKTOP_DAEMON_CONTROLLER).get(2));
      return getLogLevelXml();
   }

   /**
    * Produces a fragment with no single root: a lastModifiedTime element, then featureData with
    * one element per feature and one child per attribute. The time is the gap in seconds since the
    * previous build; for example, changes at 1000 and 1060 give 0 and then 60, and a later report
    * with no change gives 0 because both values are equal.
    */
   private String getLogLevelXml() {
      long timeSeconds = 0;
      if (lastModifiedTime > 0) {
         timeSeconds = currentModifiedTime - lastModifiedTime;
      }
      lastModifiedTime = currentModifiedTime;
      String xmlstr = "<lastModifiedTime>" + Long.toString(timeSeconds) + "</lastModifiedTime><featureData>";
      // Get all feature loglevels
      for (Map.Entry<String, HashMap<String, String>> entry : features.entrySet()) {
         xmlstr += "<" + entry.getKey() + ">";
         for (@SuppressWarnings("rawtypes")
         Map.Entry me : entry.getValue().entrySet()) {
            String key = String.valueOf(me.getKey());
            String value = String.valueOf(me.getValue());
            if (key.equals(LOGLEVEL)) {
               // Only logLevel is uppercased, so debug becomes DEBUG and DEFAULT(Not Enabled)
               // becomes DEFAULT(NOT ENABLED); display names stay as stored.
               value = value.toUpperCase();
            }
            xmlstr += "<" + key + ">" + value + "</" + key + ">";
         }
         xmlstr += "</" + entry.getKey() + ">";
      }
      xmlstr += "</featureData>";
      return xmlstr;
   }

   /**
    * Returns a reset XML fragment or an error string. The levels a running process was using are
    * read before the files are deleted, because afterwards only the etc config is left to look
    * them up, and those levels decide whether IPC requests are sent.
    */
   private String resetLogLevels() {
      // Loading all three first lets the previous-level lookups see the full precedence; a read
      // failure stops here, before anything is deleted.
      if (!clear2LoadProperty(PATH_ETC_VMWARE_CONFIG) || !clear2LoadProperty(PATH_USR_LIB_VMWARE_CONFIG)
            || !clear2LoadProperty(PATH_USR_LIB_VMWARE_SETTINGS)) {
         return "Failed to load property from config file";
      }
      // Set to debug level for agent core and DEFAULT log level for other plugins.
      String blast_server_previous_level = getBlastServerLogLevel();
      String desktop_daemon_previous_level = getDesktopDaemonLogLevel();
      String session_recorder_previous_level = getSessionRecorderLogLevel();

      try {
         // A failed delete is only logged; the in-memory copies are cleared below anyway, so later
         // lookups act as if the file were gone.
         File file = new File(PATH_USR_LIB_VMWARE_SETTINGS);
         if (file.exists()) {
            if (!file.delete()) {
               log.warn("Failed to delete " + PATH_USR_LIB_VMWARE_SETTINGS);
            }
         }
         file = new File(PATH_USR_LIB_VMWARE_CONFIG);
         if (file.exists()) {
            if (!file.delete()) {
               log.warn("Failed to delete " + PATH_USR_LIB_VMWARE_CONFIG);
            }
         }
      }
      catch (Exception ex) {
         errmsg = "Failed to delete agent config files";
         log.error(errmsg + ", Exception: " + ex.getMessage());
         return errmsg;
      }
      // After these clears only etc config keys are still found, so setLogLevelByKey writes info
      // only for keys that file sets to another level. For example, rdeSvc.logLevel=debug there
      // becomes an info override in the new settings, while keys that are absent stay absent.
      prop_usr_lib_vmware_config.clear();
      prop_usr_lib_vmware_settings.clear();

      // Reset agent core to debug loglevel.
      if (!StringUtils.equalsIgnoreCase(STR_DEBUG, getAgentCoreLogLevel())) {
         if (!changeAgentCoreLogLevel(STR_DEBUG)) {
            return "Failed to reset agent core loglevel";
         }
      }
      // Reset default INFO level for helpdesk loglevel.
      if (!HelpdeskPlugin.setLogLevel(STR_INFO)) {
         return "Failed to reset helpdesk loglevel";
      }

      // Set default info level for simple features.
      simpleKeys.forEach((k, v) -> {
         if (features.containsKey(k)) {
            setLogLevelByKey(v, STR_INFO);
         }
      });

      // Set default info level for group features.
      List<String> keys = groupKeys.get(NAME_BLAST);
      // Only the first Blast key is reset; at this point the VncServer keys can come only from the
      // etc config.
      setLogLevelByKey(keys.get(0), STR_INFO);
      if (features.containsKey(NAME_TRUESSO)) {
         keys = groupKeys.get(NAME_TRUESSO);
         String enabled = getLogLevelFromConfig(keys.get(0));
         String level = getLogLevelFromConfig(keys.get(1));
         // The override is written only when the etc config enables logging at a level other than
         // info; otherwise nothing is stored for True SSO.
         if (StringUtils.equalsIgnoreCase(STR_TRUE, enabled)
               && !StringUtils.equalsIgnoreCase(STR_INFO, level)) {
            prop_usr_lib_vmware_settings.put(keys.get(0), STR_TRUE);
            prop_usr_lib_vmware_settings.put(keys.get(1), STR_INFO);
         }
      }

      if (features.containsKey(NAME_RTAV)) {
         setLogLevelByKey(groupKeys.get(NAME_RTAV), STR_INFO);
      }
      if (features.containsKey(NAME_USB)) {
         keys = groupKeys.get(NAME_USB);
         // If either USB level key needed an override, the throttle key is set to 1000 with it,
         // the value this class pairs with info everywhere.
         if (setLogLevelByKey(keys.subList(0, 2), STR_INFO)) {
            prop_usr_lib_vmware_settings.put(keys.get(2), "1000");
         }
      }
      // The proxy is touched only when its level before the reset was known and not info. In
      // non-singleton mode getBlastServerLogLevel never returns empty, so only singleton mode can
      // skip on the emptiness check.
      if (StringUtils.isNotEmpty(blast_server_previous_level)
            && !StringUtils.equalsIgnoreCase(STR_INFO, blast_server_previous_level)) {
         keys = groupKeys.get(NAME_BLAST_SERVER_PROXY);
         if (config.isSingletonMode()) {
            setLogLevelByKey(keys.get(0), STR_INFO);
         }
         else {
            if (setLogLevelByKey(keys.subList(0, 2), STR_INFO)) {
               prop_usr_lib_vmware_settings.put(keys.get(2), "1000");
            }
         }
         // We dont need check the return value.
         BlastIPCHandler.sendSetLogLevelRequest(0, STR_INFO);
      }
      // getDesktopDaemonLogLevel returns info when any key is unset or info, so this runs only
      // when all three keys were set and none of them was info.
      if (StringUtils.isNotEmpty(desktop_daemon_previous_level)
            && !StringUtils.equalsIgnoreCase(STR_INFO, desktop_daemon_previous_level)) {
         setLogLevelByKey(groupKeys.get(NAME_DESKTOP_DAEMON_CONTROLLER), STR_INFO);
         // We don't need check the return value.
         DesktopDaemonIPCHandler.sendSetLogLevelRequest(0, STR_INFO);
      }
      // Session recorder only needs the request here, because its key already went through the
      // simple-key loop above.
      if (features.containsKey(NAME_SESSION_RECORDER)
            && StringUtils.isNotEmpty(session_recorder_previous_level)
            && !StringUtils.equalsIgnoreCase(STR_INFO, session_recorder_previous_level)) {
         SessionRecorderIPCHandler.sendSetLogLevelRequest(0, STR_INFO);
      }
      // With no overrides left the settings object is empty and writeSettingsFile writes nothing,
      // so the deleted settings file stays absent.
      if (!writeSettingsFile()) {
         log.error("Failed to write settings file at resetLogLevels");
         return "Failed to reset log levels";
      }
      // Every feature, True SSO included, is shown as DEFAULT without re-reading the files.
      features.forEach((k, v) -> {
         v.put(LOGLEVEL, STR_DEFAULT);
      });
      return getLogLevelXml();
   }

   /**
    * Applies one validated generic level to every installed feature, mapping it per feature where
    * needed. It returns false on an agent core, helpdesk or write failure, and any IPC requests or
    * log4j2 change made before that failure stay in effect.
    */
   private boolean changeAllLogLevels(String level) {
      // Agent core knows only debug and trace: info and debug map to debug, trace and verbose map
      // to trace.
      String matched = getMatchedLogLevel(NAME_AGENT_CORE, level);
      if (!StringUtils.equalsIgnoreCase(getAgentCoreLogLevel(), matched)) {
         if (!changeAgentCoreLogLevel(matched)) {
            log.error("Failed to change agentcore level to " + matched + " at changeAllLogLevels");
            return false;
         }
      }
      if (features.containsKey(NAME_HELPDESK)) {
         // Helpdesk receives the level unmapped.
         if (!HelpdeskPlugin.setLogLevel(level)) {
            log.error("Failed to change loglevel " + level + " to helpdesk at changeAllLogLevels");
            return false;
         }
      }

      //load_from property file
      clear2LoadProperty(PATH_ETC_VMWARE_CONFIG);
      clear2LoadProperty(PATH_USR_LIB_VMWARE_CONFIG);
      clear2LoadProperty(PATH_USR_LIB_VMWARE_SETTINGS);
      // Handled before the loop so the IPC request goes out only if the key actually changed; the
      // loop below then finds nothing left to change for it.
      if (features.containsKey(NAME_SESSION_RECORDER)
            && setLogLevelByKey(simpleKeys.get(NAME_SESSION_RECORDER), level)) {
         SessionRecorderIPCHandler.sendSetLogLevelRequest(0, level);
      }
      simpleKeys.forEach((k, v) -> {
         if (features.containsKey(k)) {
            // Each simple feature gets its mapped level, so trace for smart card becomes debug;
            // extension features get the level unchanged.
            setLogLevelByKey(v, getMatchedLogLevel(k, level));
         }
      });
      List<String> keys = groupKeys.get(NAME_BLAST);
      matched = getMatchedLogLevel(NAME_BLAST, level);
      // The VncServer keys follow only when the first Blast key changed. For example, verbose maps
      // to trace, so the three keys get getNumberLevel("trace"), which is "9"; at info they are
      // removed from the settings instead.
      if (setLogLevelByKey(keys.get(0), matched)) {
         // Set the VncServer for all loglevels except INFO
         for (int i = 1; i < keys.size(); i++) {
            if (StringUtils.equals(matched, STR_INFO)) {
               prop_usr_lib_vmware_settings.remove(keys.get(i));
            }
            else {
               prop_usr_lib_vmware_settings.put(keys.get(i), getNumberLevel(matched));
            }
         }
      }
      if (features.containsKey(NAME_TRUESSO)) {
         // True SSO is forced on with the raw level, without the change check the other features
         // use.
         prop_usr_lib_vmware_settings.put(groupKeys.get(NAME_TRUESSO).get(0), STR_TRUE);
         prop_usr_lib_vmware_settings.put(groupKeys.get(NAME_TRUESSO).get(1), level);
      }
      if (features.containsKey(NAME_RTAV)) {
         // RTAV maps verbose to trace, and both of its keys are written.
         setLogLevelByKey(groupKeys.get(NAME_RTAV), getMatchedLogLevel(NAME_RTAV, level));
      }
      if (features.containsKey(NAME_USB)) {
         keys = groupKeys.get(NAME_USB);
         // USB uses the raw level for both level keys; the throttle key is written only when one
         // of them changed.
         if (setLogLevelByKey(keys.subList(0, 2), level)) {
            if (StringUtils.equalsIgnoreCase(level, STR_INFO)) {
               // Set throttle for info level
               prop_usr_lib_vmware_settings.put(keys.get(2), "1000");
            }
            else {
               // Unset throttle for non-info level
               prop_usr_lib_vmware_settings.put(keys.get(2), "-1");
            }
         }
      }
      keys = groupKeys.get(NAME_BLAST_SERVER_PROXY);
      // In singleton mode only the server key is changed and no throttle is written; in both modes
      // the IPC request is sent only when a key changed.
      if (config.isSingletonMode()) {
         if (setLogLevelByKey(keys.get(0), level)) {
            BlastIPCHandler.sendSetLogLevelRequest(0, level);
         }
      }
      else {
         if (setLogLevelByKey(keys.subList(0, 2), level)) {
            BlastIPCHandler.sendSetLogLevelRequest(0, level);
            if (StringUtils.equalsIgnoreCase(STR_INFO, level)) {
               // Set throttle for info level
               prop_usr_lib_vmware_settings.put(keys.get(2), "1000");
            }
            else {
               // Unset throttle for non-info level
               prop_usr_lib_vmware_settings.put(keys.get(2), "-1");
            }
         }
      }
      keys = groupKeys.get(NAME_DESKTOP_DAEMON_CONTROLLER);
      // Update DesktopController log level
      setLogLevelByKey(keys.get(2), level);
      // The IPC request depends only on whether the daemon or worker key changed; a change to the
      // controller key alone sends nothing.
      if (setLogLevelByKey(keys.subList(0, 2), level)) {
         DesktopDaemonIPCHandler.sendSetLogLevelRequest(0, level);
      }

      // Everything above changed only the in-memory settings, and this single write persists them;
      // a failure is logged at info level but still returns false.
      if (!writeSettingsFile()) {
         log.info("Failed to write settings file at changeAllLogLevels");
         return false;
      }
      return true;
   }

   /**
    * Changes one feature whose name and level setFeatureLogLevels already validated, so
    * features.get(feature) below is non-null. Agent core and helpdesk return early without reading
    * or writing any properties file.
    */
   private boolean changeLogLevel(String feature, String level) {
      if (StringUtils.equalsIgnoreCase(feature, NAME_AGENT_CORE)) {
         // Agent core's supported list is DEBUG,TRACE, so only those two arrive here, and the
         // mapping keeps them as they are.
         if (!changeAgentCoreLogLevel(getMatchedLogLevel(NAME_AGENT_CORE, level))) {
            log.error("Failed to change agentcore loglevel " + level);
            return false;
         }
         return true;
      }
      else {
         if (StringUtils.equalsIgnoreCase(feature, NAME_HELPDESK)) {
            if (!HelpdeskPlugin.setLogLevel(level)) {
               log.error("Failed to change helpdesk loglevel " + level);
               return false;
            }
            return true;
         }
      }
      //load_from property file
      clear2LoadProperty(PATH_ETC_VMWARE_CONFIG);
      clear2LoadProperty(PATH_USR_LIB_VMWARE_CONFIG);
      clear2LoadProperty(PATH_USR_LIB_VMWARE_SETTINGS);
      // A simple feature writes only its own key; for the session recorder, an unchanged value
      // produces no IPC request.
      if (simpleKeys.containsKey(feature)) {
         boolean result = setLogLevelByKey(simpleKeys.get(feature), level);
         if (StringUtils.equalsIgnoreCase(feature, NAME_SESSION_RECORDER) && result) {
            SessionRecorderIPCHandler.sendSetLogLevelRequest(0, level);
         }
      }
      else {
         if (groupKeys.containsKey(feature)) {
            List<String> keys = groupKeys.get(feature);
            if (StringUtils.equalsIgnoreCase(feature, NAME_BLAST)) {
               // The VncServer keys are updated only when the first key changed, and at info they
               // are left as stored; debug, for example, writes "5" to each of the three.
               if (setLogLevelByKey(keys.get(0), level)) {
                  // Set the VncServer for all loglevels except INFO
                  if (!StringUtils.equalsIgnoreCase(level, STR_INFO)) {
                     for (int i = 1; i < keys.size(); i++) {
                        prop_usr_lib_vmware_settings.put(keys.get(i), getNumberLevel(level));
                     }
                  }
               }
            }
            else {
               if (StringUtils.equalsIgnoreCase(feature, NAME_TRUESSO)) {
                  // True SSO always writes both the enable flag and the level, whether or not they
                  // changed.
                  prop_usr_lib_vmware_settings.setProperty(keys.get(0), STR_TRUE);
                  prop_usr_lib_vmware_settings.setProperty(keys.get(1), level);
               }
               else {
                  if (StringUtils.equalsIgnoreCase(feature, NAME_RTAV)) {
                     // RTAV gets the level as given; its supported list has no VERBOSE, so no
                     // mapping is needed.
                     setLogLevelByKey(keys, level);
                  }
                  else {
                     if (StringUtils.equalsIgnoreCase(feature, NAME_USB)) {
                        // Same throttle rule as changeAllLogLevels: 1000 at info and -1 otherwise,
                        // written only when a level key changed.
                        if (setLogLevelByKey(keys.subList(0, 2), level)) {
                           if (StringUtils.equalsIgnoreCase(level, STR_INFO)) {
                              // Set throttle for info level
                              prop_usr_lib_vmware_settings.put(keys.get(2), "1000");
                           }
                           else {
                              // Unset throttle for non-info level
                              prop_usr_lib_vmware_settings.put(keys.get(2), "-1");
                           }
                        }
                     }
                     else {
                        if (StringUtils.equalsIgnoreCase(feature, NAME_BLAST_SERVER_PROXY)) {
                           // Update Blast server Proxy log level
                           BlastIPCHandler.sendSetLogLevelRequest(0, level);
                           prop_usr_lib_vmware_settings.setProperty(keys.get(0), level);
                           if (config.isSingletonMode()) {
                              if (setLogLevelByKey(keys.get(0), level)) {
                                 BlastIPCHandler.sendSetLogLevelRequest(0, level);
                              }
                           }
                           else {
                              if (setLogLevelByKey(keys.subList(0, 2), level)) {
                                 BlastIPCHandler.sendSetLogLevelRequest(0, level);
                                 if (StringUtils.equalsIgnoreCase(level, STR_INFO)) {
                                    // Set throttle for info level
                                    prop_usr_lib_vmware_settings.setProperty(keys.get(2), "1000");
                                 }
                                 else {
                                    // Unset throttle for non-info level
                                    prop_usr_lib_vmware_settings.setProperty(keys.get(2), "-1");
                                 }
                              }
                           }
                        }
                        else {
                           if (StringUtils.equalsIgnoreCase(feature, NAME_DESKTOP_DAEMON_CONTROLLER)) {
                              // Update DesktopController log level
                              setLogLevelByKey(keys.get(2), level);
                              if (setLogLevelByKey(keys.subList(0, 2), level)) {
                                 DesktopDaemonIPCHandler.sendSetLogLevelRequest(0, level);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      // Only simple feature maybe has associated feature.
      String associateds = features.get(feature).get(ASSOCIATED_FEATURES);
      // Associated names are split on commas, and only those in simpleKeys get the same level.
      // Changing rdesvc with "dpisync,printredir" also writes printSvc.logLevel, while changing
      // dpisync, which has no key of its own, writes only rdeSvc.logLevel.
      if (!StringUtils.isEmpty(associateds)) {
         List<String> items = Arrays.asList(associateds.split(","));
         items.forEach(item -> {
            if (simpleKeys.containsKey(item)) {
               setLogLevelByKey(simpleKeys.get(item), level);
            }
         });
      }
      // Reached for every simple or group feature even when nothing changed; an empty settings
      // object is not written.
      if (!writeSettingsFile()) {
         log.error("Failed to write settings at changeLogLevel");
         return false;
      }
      return true;
   }

   /**
    * Shows one key's effective value as the feature's level, or DEFAULT when no file sets it; the
    * feature must already be in features, or the get returns null.
    */
   private void setLogLevel2Features(String feature, String logLevelKey) {
      String level = getLogLevelFromConfig(logLevelKey);
      if (StringUtils.isEmpty(level)) {
         // Set to default for features which will use its default
         features.get(feature).put(LOGLEVEL, STR_DEFAULT);
      }
      else {
         features.get(feature).put(LOGLEVEL, level);
      }
   }

   /**
    * An unset key counts as running at info, so key1 unset with key2 debug shows info rather than
    * debug.
    */
   private void setLogLevel2Features(String feature, String key1, String key2) {
      String level1 = getLogLevelFromConfig(key1);
      String level2 = getLogLevelFromConfig(key2);
      if (StringUtils.isEmpty(level1) || StringUtils.isEmpty(level2)) {
         // Default level.
         if (StringUtils.isEmpty(level1) && StringUtils.isEmpty(level2)) {
            features.get(feature).put(LOGLEVEL, STR_DEFAULT);
         }
         else {
            // set to info if any one is empty, means default logLevel.
            features.get(feature).put(LOGLEVEL, STR_INFO);
         }
      }
      else {
         // Highest level.
         features.get(feature).put(LOGLEVEL, getHighestLogLevel(level1, level2));
      }
   }

   /**
    * Same rule over three keys: debug, trace and verbose give debug, while debug, trace and one
    * unset key give info.
    */
   private void setLogLevel2Features(String feature, String key1, String key2, String key3) {
      String level1 = getLogLevelFromConfig(key1);
      String level2 = getLogLevelFromConfig(key2);
      String level3 = getLogLevelFromConfig(key3);
      if (StringUtils.isEmpty(level1) || StringUtils.isEmpty(level2) || StringUtils.isEmpty(level3)) {
         // Default level.
         if (StringUtils.isEmpty(level1) && StringUtils.isEmpty(level2) && StringUtils.isEmpty(level3)) {
            features.get(feature).put(LOGLEVEL, STR_DEFAULT);
         }
         else {
            // set to info if any one is empty, means default logLevel.
            features.get(feature).put(LOGLEVEL, STR_INFO);
         }
      }
      else {
         // Highest level.
         features.get(feature).put(LOGLEVEL, getHighestLogLevel(level1, level2, level3));
      }
   }

   /**
    * Looks a key up in the settings copy first, then the etc config, then the usr-lib config, and
    * lowercases the value; it returns an empty string when none has the key. Results are only as
    * fresh as the last clear2LoadProperty calls; for example, with no settings entry and DEBUG in
    * the etc config, it returns debug.
    */
   private String getLogLevelFromConfig(String key) {
      if (prop_usr_lib_vmware_settings.containsKey(key)) {
         return prop_usr_lib_vmware_settings.getProperty(key).toLowerCase();
      }
      else {
         if (prop_etc_vmware_config.containsKey(key)) {
            return prop_etc_vmware_config.getProperty(key).toLowerCase();
         }
         else {
            if (prop_usr_lib_vmware_config.containsKey(key)) {
               return prop_usr_lib_vmware_config.getProperty(key).toLowerCase();
            }
         }
      }
      return "";
   }

   /**
    * Stages an override in the in-memory settings only when the effective value would differ,
    * treating an unset key as info; nothing reaches disk until writeSettingsFile. An unset key
    * with info returns false, an unset key with debug stores debug and returns true, and an
    * existing DEBUG with debug returns false.
    */
   private boolean setLogLevelByKey(String key, String level) {
      boolean change = false;
      String loglevel = getLogLevelFromConfig(key);
      if (StringUtils.isEmpty(loglevel)) {
         if (!StringUtils.equalsIgnoreCase(level, STR_INFO)) {
            change = true;
         }
      }
      else {
         if (!StringUtils.equalsIgnoreCase(level, loglevel)) {
            change = true;
         }
      }
      if (change) {
         prop_usr_lib_vmware_settings.put(key, level);
      }
      return change;
   }

   /**
    * Visits every key without stopping at the first change, so all of them end at the level;
    * returns true if any one changed.
    */
   private boolean setLogLevelByKey(List<String> keys, String level) {
      boolean change = false;
      for (String key : keys) {
         if (setLogLevelByKey(key, level)) {
            change = true;
         }
      }
      return change;
   }

   /**
    * Only trace gives "9"; every other level, verbose and info included, gives "5".
    */
   private String getNumberLevel(String level) {
      String newLevel = "5";
      if (StringUtils.equalsIgnoreCase(level, STR_TRACE)) {
         newLevel = "9";
      }
      return newLevel;
   }

   /**
    * File.lastModified returns 0 when the time cannot be read, which the d1 > 0 check excludes. A
    * modification time in the future also counts as recent, because the difference is then
    * negative.
    */
   private boolean isLog4jFileShortlyUpdated() {
      File config_file = new File(PATH_LOG4J2_XML_STANDALONE);
      if (config_file.exists()) {
         long d1 = config_file.lastModified();
         long d2 = new Date().getTime();
         final int duration = 60; // seconds
         if ((d1 > 0) && ((d2 - d1) / 1000 < duration)) {
            return true;
         }
      }
      return false;
   }

   /**
    * The Root logger level is read from the file only right after the file was updated; otherwise
    * trace or debug is inferred from this class's own logger, so info never comes from the
    * fallback.
    */
   private String getAgentCoreLogLevel() {
      if (isLog4jFileShortlyUpdated()) {
         SAXReader reader = new SAXReader();
         // Do not resolve external entities.
         reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
         Document document;
         try {
            document = reader.read(PATH_LOG4J2_XML_STANDALONE);
            Element root = document.getRootElement();
            // The attribute value is returned as written, which is why callers compare it ignoring
            // case.
            return root.element("Loggers").element("Root").attribute("level").getValue();
         }
         catch (DocumentException ex) {
            log.error("getAgentCoreLogLevel DocumentException " + ex.getMessage());
         }
      }
      // Otherwise, derive the loglevel from the current logger.
      if (log.isTraceEnabled()) {
         return STR_TRACE;
      }
      else {
         return STR_DEBUG;
      }
   }

   /**
    * Replaces only the Root logger's level attribute and writes the whole document back in UTF-8;
    * returns true only after the write completes.
    */
   private boolean changeAgentCoreLogLevel(String level) {
      SAXReader reader = new SAXReader();
      // Do not resolve external entities.
      reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      org.dom4j.Document document;
      try {
         document = reader.read(PATH_LOG4J2_XML_STANDALONE);
         org.dom4j.Element root = document.getRootElement();
         org.dom4j.Element node = root.element("Loggers").element("Root");
         node.addAttribute("level", level);
         try (java.io.Writer out =
               new java.io.OutputStreamWriter(new java.io.FileOutputStream(PATH_LOG4J2_XML_STANDALONE),
                                              StandardCharsets.UTF_8)) {
            document.write(out);
         }
         return true;
      }
      catch (DocumentException ex) {
         log.error("changeAgentCoreLogLevel DocumentException " + ex.getMessage());
      }
      catch (IOException ex) {
         log.error("changeAgentCoreLogLevel IOException " + ex.getMessage());
      }
      return false;
   }

   /**
    * Maps one of the three known paths to its Properties object, empties it and loads the file. A
    * missing file leaves it empty and still returns true; an unknown path returns false without
    * clearing anything, and a read error returns false.
    */
   private boolean clear2LoadProperty(String propName) {
      Properties prop = null;
      if (StringUtils.equals(propName, PATH_USR_LIB_VMWARE_SETTINGS)) {
         prop = prop_usr_lib_vmware_settings;
      }
      else {
         if (StringUtils.equals(propName, PATH_USR_LIB_VMWARE_CONFIG)) {
            prop = prop_usr_lib_vmware_config;
         }
         else {
            if (StringUtils.equals(propName, PATH_ETC_VMWARE_CONFIG)) {
               prop = prop_etc_vmware_config;
            }
            else {
               log.error("Invalid property name " + propName);
               return false;
            }
         }
      }
      // Clearing first drops keys that were removed from the file since the last load.
      prop.clear();
      // If there is no config file, stop loading.
      if (!new File(propName).exists()) {
         return true;
      }
      try (FileReader reader = new FileReader(propName, StandardCharsets.UTF_8)) {
         prop.load(reader);
         return true;
      }
      catch (IOException ex) {
         log.error("clear2LoadProperty IOException " + ex.getMessage());
      }
      return false;
   }

   /**
    * Turns a generic level into one the feature supports. Agent core gets debug or trace; Blast
    * and RTAV turn verbose into trace; smart card, collaboration, DPI sync, watermark, printer,
    * RDE service and app scanner turn anything but info into debug. Any other feature, extension
    * ones included, gets the level unchanged.
    */
   private String getMatchedLogLevel(String feature, String level) {
      String matched = level;
      switch (feature) {
         case NAME_AGENT_CORE:
            if (StringUtils.equalsIgnoreCase(STR_INFO, level)
                  || StringUtils.equalsIgnoreCase(STR_DEBUG, level)) {
               matched = STR_DEBUG;
            }
            else {
               matched = STR_TRACE;
            }
            break;
         case NAME_BLAST:
         case NAME_RTAV:
            if (StringUtils.equalsIgnoreCase(STR_VERBOSE, level)) {
               matched = STR_TRACE;
            }
            break;
         case NAME_SMARTCARD:
         case NAME_COLLABUI:
         case NAME_DPISYNC:
         case NAME_WATERMARK:
         case NAME_PRINTER:
         case NAME_RDESVC:
         case NAME_APPSCANNER:
            if (!StringUtils.equalsIgnoreCase(STR_INFO, level)) {
               matched = STR_DEBUG;
            }
            break;
         default:
            break;
      }
      return matched;
   }

   /**
    * Replaces the settings file with a comment line, a timestamp line and the keys. An empty
    * object writes nothing and returns true, leaving any existing file as it is.
    */
   private boolean writeSettingsFile() {
      if (!prop_usr_lib_vmware_settings.isEmpty()) {
         try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(PATH_USR_LIB_VMWARE_SETTINGS),
                                                              StandardCharsets.UTF_8)) {
            prop_usr_lib_vmware_settings.store(out, "LogLevel Updated by LogLevelHandler");
         }
         catch (FileNotFoundException ex) {
            log.error("writeSettingsFile FileNotFoundException " + ex.getMessage());
            return false;
         }
         catch (IOException ex) {
            log.error("writeSettingsFile IOException " + ex.getMessage());
            return false;
         }
      }
      return true;
   }

   /**
    * In singleton mode this is empty when the key is unset; otherwise the server and proxy levels
    * are combined, and the result is always a named level.
    */
   private String getBlastServerLogLevel() {
      List<String> keys = groupKeys.get(NAME_BLAST_SERVER_PROXY);
      String level = getLogLevelFromConfig(keys.get(0));
      if (!config.isSingletonMode()) {
         level = getHighestLogLevel(level, getLogLevelFromConfig(keys.get(1)));
      }
      return level;
   }

   /**
    * Combines the daemon, worker and controller levels; any unset key yields info.
    */
   private String getDesktopDaemonLogLevel() {
      List<String> keys = groupKeys.get(NAME_DESKTOP_DAEMON_CONTROLLER);
      return getHighestLogLevel(getLogLevelFromConfig(keys.get(0)), getLogLevelFromConfig(keys.get(1)),
                                getLogLevelFromConfig(keys.get(2)));
   }

   /**
    * Empty when no loaded file sets the session recorder key.
    */
   private String getSessionRecorderLogLevel() {
      return getLogLevelFromConfig(simpleKeys.get(NAME_SESSION_RECORDER));
   }

   /**
    * Returns the least verbose level present, checked in the order info, debug, trace, verbose; an
    * empty entry counts as info, and values matching none of these also give info. Matching is
    * case-sensitive, which works because getLogLevelFromConfig lowercases values; debug and trace
    * give debug, trace and verbose give trace.
    */
   private String getHighestLogLevel(String... logLevels) {
      List<String> levels = Arrays.asList(logLevels);
      // Default level is info
      if (levels.contains(STR_INFO) || levels.contains("")) {
         return STR_INFO;
      }
      else {
         if (levels.contains(STR_DEBUG)) {
            return STR_DEBUG;
         }
         else {
            if (levels.contains(STR_TRACE)) {
               return STR_TRACE;
            }
            else {
               if (levels.contains(STR_VERBOSE)) {
                  return STR_VERBOSE;
               }
            }
         }
      }
      return STR_INFO;
   }

   /**
    * Adds extra simple features from the extension file. Each property name is the feature, and
    * its value has four semicolon-separated parts: config key, display name, associated features
    * and supported levels. For example, myfeat=my.logLevel;My Feature;;INFO,DEBUG gives key
    * my.logLevel with no associated features. More than ten entries loads none, and names already
    * known are skipped.
    */
   private void loadExtFeatures() {
      int EXTENSION_FEATURE_UPPER_NUMBER = 10;

      log.info("Load extension features loglevel");
      Properties extension = new Properties();
      try (FileReader reader = new FileReader(PATH_LOGLEVEL_EXTENSION, StandardCharsets.UTF_8)) {
         extension.load(reader);
         if (extension.isEmpty()) {
            return;
         }
         // We can only support EXTENSION_FEATURE_UPPER_NUMBER features at most.
         if (extension.size() > EXTENSION_FEATURE_UPPER_NUMBER) {
            log.warn("Too many extension features, number " + extension.size());
            return;
         }
         extension.forEach((k, v) -> {
            if (simpleKeys.containsKey(k)) {
               return;
            }
            if (features.containsKey(k)) {
               return;
            }
            // A value with fewer than four parts, or whose last parts are empty and dropped by
            // split, throws inside forEach. The generic catch below logs it and stops, keeping the
            // entries added before, and that entry's key stays in simpleKeys without a feature.
            List<String> items = Arrays.asList(String.valueOf(v).split(";"));
            simpleKeys.put(String.valueOf(k), items.get(0));
            features.put(String.valueOf(k), new HashMap<String, String>() {
               {
                  put(LOGLEVEL, STR_DEFAULT);
                  put(FEATURE_DISPLAY_NAME, items.get(1));
                  put(ASSOCIATED_FEATURES, items.get(2));
                  put(SUPPORTED_LOGLEVELS, items.get(3));
               }
            });
         });
      }
      catch (IOException ex) {
         log.error("LoadExtFeatures IOException " + ex.getMessage());
      }
      catch (Exception ex) {
         log.error("LoadExtFeatures Exception " + ex.getMessage());
      }
   }

   /**
    * Fills simpleKeys and groupKeys unconditionally, then builds features. Agent core, Blast, RDE
    * service, VDP service, app scanner, session recorder, Blast server proxy and desktop daemon
    * are always added; the rest depend on config flags or etc config values. The etc config is
    * loaded once, and that copy serves the smart card, watermark and RTAV checks.
    */
   private void initFeatures() {
      // Initialize simpleKeys
      simpleKeys = new HashMap<String, String>();
      // Each value is the config key holding that feature's level; the entries exist even when the
      // feature is not installed.
      simpleKeys.put(NAME_CDR, "cdrserver.logLevel");
      simpleKeys.put(NAME_CLIPBOARD, "MKSVchan.MKSVchanLogger.logLevel");
      simpleKeys.put(NAME_SMARTCARD, "VVC.ScRedir.logLevel");
      simpleKeys.put(NAME_COLLABUI, "collaboration.logLevel");
      simpleKeys.put(NAME_PRINTER, "printSvc.logLevel");
      simpleKeys.put(NAME_RDESVC, "rdeSvc.logLevel");
      simpleKeys.put(NAME_VDPSERVICE, "vdpservice.log.logLevel");
      simpleKeys.put(NAME_APPSCANNER, "appScanner.logLevel");
      simpleKeys.put(NAME_SESSION_RECORDER, "VMBlastRec.log.logLevel");

      // Initialize complicated keys for all group loglevels.
      groupKeys = new HashMap<String, List<String>>();
      // Note: VncServer loglevels are VNCServer, VNCEncode, MKS.
      groupKeys.put(NAME_BLAST, Arrays.asList("vvc.logLevel", "loglevel.vncServer", "loglevel.vncEncode",
            "loglevel.mks"));
      // Other methods rely on the order of each list: True SSO is enable then level, USB and the
      // proxy keep the throttle key last, and the desktop group is daemon, worker, controller.
      groupKeys.put(NAME_TRUESSO, Arrays.asList("VMWPkcs11Plugin.log.enable", "VMWPkcs11Plugin.log.logLevel"));
      groupKeys.put(NAME_RTAV, Arrays.asList("RTAV.logLevel", "RTAV.h264_loglevel"));
      groupKeys.put(NAME_USB, Arrays.asList("UsbRedirPlugin.log.logLevel", "UsbRedirServer.log.logLevel",
            "UsbRedirServer.log.throttleBytesPerSec"));
      groupKeys.put(NAME_BLAST_SERVER_PROXY, Arrays.asList("BlastServer.log.logLevel", "BlastProxy.log.logLevel",
            "BlastProxy.log.throttleBytesPerSec"));
      groupKeys.put(NAME_DESKTOP_DAEMON_CONTROLLER, Arrays.asList("DesktopDaemon.log.logLevel",
            "DesktopWorker.log.logLevel", "DesktopController.log.logLevel"));

      // Init all features and set default loglevels.
      features = new HashMap<String, HashMap<String, String>>();
      // Every feature starts at DEFAULT until getFeatureLogLevels reads the files;
      // SUPPORTED_LOGLEVELS is the comma list that single-feature requests are checked against.
      features.put(NAME_AGENT_CORE, new HashMap<String, String>() {
         {
            put(LOGLEVEL, STR_DEFAULT);
            put(FEATURE_DISPLAY_NAME, "Agent Core");
            put(ASSOCIATED_FEATURES, "");
            put(SUPPORTED_LOGLEVELS, "DEBUG,TRACE");
         }
      });
      features.put(NAME_BLAST, new HashMap<String, String>() {
         {
            put(LOGLEVEL, STR_DEFAULT);
            put(FEATURE_DISPLAY_NAME, "Blast");
            put(ASSOCIATED_FEATURES, "");
            put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE");
         }
      });

      if (config.isCDRInstalled() && config.isCDRLocalEnable()) {
         features.put(NAME_CDR, new HashMap<String, String>() {
            {
               put(LOGLEVEL, STR_DEFAULT);
               put(FEATURE_DISPLAY_NAME, "Client Drive Redirection");
               put(ASSOCIATED_FEATURES, "");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE,VERBOSE");
            }
         });
      }

      if (config.isClipboardInstalled()) {
         features.put(NAME_CLIPBOARD, new HashMap<String, String>() {
            {
               put(LOGLEVEL, STR_DEFAULT);
               put(FEATURE_DISPLAY_NAME, "Clipboard Redirection");
               put(ASSOCIATED_FEATURES, "");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE,VERBOSE");
            }
         });
      }

      if (config.isUsbInst() && config.isUSBLocalEnable()) {
         features.put(NAME_USB, new HashMap<String, String>() {
            {
               put(LOGLEVEL, STR_DEFAULT);
               put(FEATURE_DISPLAY_NAME, "USB Redirection");
               put(ASSOCIATED_FEATURES, "");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE,VERBOSE");
            }
         });
      }

      // Smart card exists unless VVC.ScRedir.Enable is set to a value other than true.
      clear2LoadProperty(PATH_ETC_VMWARE_CONFIG);
      String key = "VVC.ScRedir.Enable";

      // A missing key counts as enabled here, whereas watermark below needs the key present and
      // true.
      if (!prop_etc_vmware_config.containsKey(key)
            || StringUtils.equalsIgnoreCase(prop_etc_vmware_config.getProperty(key), "true")) {
         features.put(NAME_SMARTCARD, new HashMap<String, String>() {
            {
               put(LOGLEVEL, STR_DEFAULT);
               put(FEATURE_DISPLAY_NAME, "Smart Card Redirection");
               put(ASSOCIATED_FEATURES, "");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG");
            }
         });
      }

      if (config.isCollabInst() && config.isCollaborationEnabled()) {
         features.put(NAME_COLLABUI, new HashMap<String, String>() {
            {
               put(LOGLEVEL, STR_DEFAULT);
               put(FEATURE_DISPLAY_NAME, "Collaboration UI");
               put(ASSOCIATED_FEATURES, "");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG");
            }
         });
      }

      if (config.isDpiSyncEnable()) {
         features.put(NAME_DPISYNC, new HashMap<String, String>() {
            {
               put(LOGLEVEL, STR_DEFAULT);
               put(FEATURE_DISPLAY_NAME, "DPI Synchronization");
               // DPI sync has no key of its own, so associating it with rdesvc means a change to
               // it writes the RDE service key.
               put(ASSOCIATED_FEATURES, "rdesvc");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG");
            }
         });
      }

      // Watermark exists only if rdeSvc.enableWatermark is true.
      key = "rdeSvc.enableWatermark";
      if (prop_etc_vmware_config.containsKey(key)
            && StringUtils.equalsIgnoreCase(prop_etc_vmware_config.getProperty(key), "true")) {
         features.put(NAME_WATERMARK, new HashMap<String, String>() {
            {
               put(LOGLEVEL, STR_DEFAULT);
               put(FEATURE_DISPLAY_NAME, "Digital Watermark");
               put(ASSOCIATED_FEATURES, "rdesvc");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG");
            }
         });
      }

      if (config.isPrinterRedirInstalled() && config.isPrinterRedirEnabled(0)) {
         features.put(NAME_PRINTER, new HashMap<String, String>() {
            {
               put(LOGLEVEL, STR_DEFAULT);
               put(FEATURE_DISPLAY_NAME, "Printer Redirection");
               // Printer has its own key as well, so a change writes printSvc.logLevel and
               // rdeSvc.logLevel together.
               put(ASSOCIATED_FEATURES, "rdesvc");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG");
            }
         });
      }

      // For RDE Service loglevel, associated features maybe dpisync, watermark, printredir.
      String associated = "";
      // Builds a comma list of the installed optional features linked to the RDE service; DPI sync
      // and printer without watermark give "dpisync,printredir".
      if (features.containsKey(NAME_DPISYNC)) {
         associated = NAME_DPISYNC;
      }

      if (features.containsKey(NAME_WATERMARK)) {
         if (StringUtils.isEmpty(associated)) {
            associated = NAME_WATERMARK;
         }
         else {
            associated = associated + "," + NAME_WATERMARK;
         }
      }

      if (features.containsKey(NAME_PRINTER)) {
         if (StringUtils.isEmpty(associated)) {
            associated = NAME_PRINTER;
         }
         else {
            associated = associated + "," + NAME_PRINTER;
         }
      }

      // Copied to an effectively final local so that the anonymous map initializer can capture it.
      final String associated_features = associated;
      features.put(NAME_RDESVC, new HashMap<String, String>() {
         {
            put(LOGLEVEL, STR_DEFAULT);
            put(FEATURE_DISPLAY_NAME, "RDE Service");
            put(ASSOCIATED_FEATURES, associated_features);
            put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE");
         }
      });

      if (config.isTrueSsoInstalled() && config.isEnableSSO()) {
         features.put(NAME_TRUESSO, new HashMap<String, String>() {
            {
               // True SSO starts as not enabled rather than DEFAULT, matching what
               // getFeatureLogLevels shows when the enable key is unset.
               put(LOGLEVEL, "DEFAULT(Not Enabled)");
               put(FEATURE_DISPLAY_NAME, "True SSO");
               put(ASSOCIATED_FEATURES, "");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE,VERBOSE");
            }
         });
      }

      // RTAV exists unless VVC.RTAV.Enable is set to a value other than true.
      key = "VVC.RTAV.Enable";
      if (!prop_etc_vmware_config.containsKey(key)
            || StringUtils.equalsIgnoreCase(prop_etc_vmware_config.getProperty(key), "true")) {
         features.put(NAME_RTAV, new HashMap<String, String>() {
            {
               put(LOGLEVEL, STR_DEFAULT);
               put(FEATURE_DISPLAY_NAME, "RTAV");
               put(ASSOCIATED_FEATURES, "");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE");
            }
         });
      }

      // VDP Service plugin.
      features.put(NAME_VDPSERVICE, new HashMap<String, String>() {
         {
            put(LOGLEVEL, STR_DEFAULT);
            put(FEATURE_DISPLAY_NAME, "VDP Service");
            put(ASSOCIATED_FEATURES, "");
            put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE,VERBOSE");
         }
      });

      // App Scanner plugin.
      features.put(NAME_APPSCANNER, new HashMap<String, String>() {
         {
            put(LOGLEVEL, STR_DEFAULT);
            put(FEATURE_DISPLAY_NAME, "App Scanner");
            put(ASSOCIATED_FEATURES, "");
            put(SUPPORTED_LOGLEVELS, "INFO,DEBUG");
         }
      });

      // Session Recorder.
      features.put(NAME_SESSION_RECORDER, new HashMap<String, String>() {
         {
            put(LOGLEVEL, STR_DEFAULT);
            put(FEATURE_DISPLAY_NAME, "Session Recorder");
            put(ASSOCIATED_FEATURES, "");
            put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE,VERBOSE");
         }
      });

      // HelpDesk plugin.
      if (config.isHelpDeskEnabled()) {
         features.put(NAME_HELPDESK, new HashMap<String, String>() {
            {
               put(LOGLEVEL, STR_DEFAULT);
               put(FEATURE_DISPLAY_NAME, "Help Desk");
               put(ASSOCIATED_FEATURES, "");
               put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE,VERBOSE");
            }
         });
      }

      // BLAST server proxy.
      features.put(NAME_BLAST_SERVER_PROXY, new HashMap<String, String>() {
         {
            put(LOGLEVEL, STR_DEFAULT);
            put(FEATURE_DISPLAY_NAME, "Blast Server Proxy");
            put(ASSOCIATED_FEATURES, "");
            put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE,VERBOSE");
         }
      });

      // Desktop Daemon controller.
      features.put(NAME_DESKTOP_DAEMON_CONTROLLER, new HashMap<String, String>() {
         {
            put(LOGLEVEL, STR_DEFAULT);
            put(FEATURE_DISPLAY_NAME, "Desktop Daemon Controller");
            put(ASSOCIATED_FEATURES, "");
            put(SUPPORTED_LOGLEVELS, "INFO,DEBUG,TRACE,VERBOSE");
         }
      });

      // Extension features are loaded last, so any name matching a built-in feature is skipped.
      if (new File(PATH_LOGLEVEL_EXTENSION).exists()) {
         loadExtFeatures();
      }
   }

}

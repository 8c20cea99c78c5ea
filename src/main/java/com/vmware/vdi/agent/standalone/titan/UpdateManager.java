/*
 * Runs one software update of the agent through a state machine that is stored on disk. A start
 * request checks its parameters and writes them to a properties file in READY state. A repeating
 * timer callback then reloads that file and moves the stored state one step per tick. The steps
 * are: download the package, check its size and SHA-256 checksum, and wait until no desktop is
 * logged on unless install is forced. Next it schedules a cron entry that runs the update script,
 * and once the installed version matches it deletes the update files. mStores is reloaded from
 * disk before each decision, so the file rather than memory decides what happens. After each tick,
 * progress is published through the MQTT handler while an update is active.
 */
package com.vmware.vdi.agent.standalone.titan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vdi.agent.common.message.titan.CancelAgentUpdateRequest;
import com.vmware.vdi.agent.common.message.titan.StartAgentUpdateRequest;
import com.vmware.vdi.agent.standalone.StandaloneAgent;
import com.vmware.vdi.agent.standalone.StandaloneAgentConfig;
import com.vmware.vdi.agent.standalone.titan.mqtt.MqttHandler;
import com.vmware.vdi.agent.standalone.utility.LaunchTimer;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Acts as the LaunchTimer owner, so each timeout calls onLaunchTimerTimeout, which drives the
 * update one step.
 */
public class UpdateManager implements LaunchTimer.LaunchTimerOwner {

    private static Logger log = Logger.getLogger(UpdateManager.class);

    /**
     * When true, STATE_WAIT launches the update even while desktops are logged on; cleanup resets
     * it to false.
     */
    private boolean mForceInstall = false;
    /**
     * Interval passed to each LaunchTimer; zero or a negative value stops startTimer from creating
     * any timer.
     */
    private int mTimeoutSec = 0;

    /**
     * Holds the pending timer; null means none is pending, and startTimer only creates a new one
     * in that case.
     */
    private LaunchTimer mTimer = null;
    private Timer mSharedTimer = null;

    /**
     * May be null, in which case notifyUpdateProgress sends nothing.
     */
    private MqttHandler mqttHandler = null;

    // Update configuration, persisted in the agent update configuration file
    private Properties mStores = new Properties();
    /**
     * Property names in the config file; the metadata keys and UPDATEID also become field names in
     * the published progress JSON.
     */
    private static String KEY_URL               = "URL";
    private static String KEY_VERSION           = "VERSION";
    private static String KEY_OPTIONS           = "OPTIONS";
    private static String KEY_CHECKSUM          = "CHECKSUM";
    private static String KEY_UPDATE_ID         = "UPDATEID";
    private static String KEY_FILE_SIZE         = "FILESIZE";
    private static String KEY_PACKAGE_FILENAME  = "PACKAGEFILENAME";
    private static String KEY_RELATIVE_FOLDER_PATH   = "RELATIVEFOLDERPATH";
    private static String KEY_METADATA_VMID          = "VMID";
    private static String KEY_METADATA_EDGEID        = "EDGEID";
    private static String KEY_METADATA_CMDTOPIC      = "CMDTOPIC";
    private static String KEY_METADATA_AGENTCOMMAND  = "AGENTCOMMAND";
    private static String KEY_METADATA_RESPONSETOPIC = "RESPONSETOPIC";

    /**
     * States progress in declaration order. They are stored by name under KEY_UPDATE_STATE and
     * read back with valueOf, so renaming a constant breaks config files already on disk.
     */
    public enum UpdateState {
        STATE_READY,
        STATE_DOWNLOAD,
        STATE_WAIT,
        STATE_UPDATING,
        STATE_DONE
    }

    // Update Result
    public enum UpdateResult {
        RESULT_OK,
        RESULT_FAILURE,
        RESULT_INVALID,   // Invalid parameters
        /**
         * Set when a start request reuses the updateId already stored in the config file.
         */
        RESULT_DUPLICATE,
        /**
         * Set when a cancel request names an updateId other than the stored one.
         */
        RESULT_NOT_FOUND
    }

    private static String KEY_UPDATE_STATE      = "UPDATESTATE";
    /**
     * In-memory copy of the stored state; manageUpdateState and cancelAgentUpdate overwrite it
     * from the file before using it.
     */
    private UpdateState mState                  = UpdateState.STATE_READY;
    /**
     * Outcome of the last operation, reported as RESULT in progress messages.
     */
    private UpdateResult mResult                = UpdateResult.RESULT_OK;

    // Agent update file folder
    private static final String PATH_AGENT_UPDATE       = "/usr/lib/vmware/update/";

    // Agent update configuration file
    private String PATH_AGENT_UPDATE_CONF       = "/usr/lib/vmware/update/agent_update.conf";

    // Build package path
    private String PATH_AGENT_TAR               = "/usr/lib/vmware/update/agent.tar";

    // Cron job config file
    private String PATH_CRONJOB_FILE                    = "/etc/cron.d/agent-update";

    private static final String PATH_TEST_JSON_CONF    = "/tmp/testJson.conf";

    public UpdateManager(MqttHandler handler) {
        mqttHandler = handler;
    }

    /**
     * Returns false with mResult set to INVALID, DUPLICATE or FAILURE, and true after the new
     * update is stored in READY state. Only the currently stored updateId counts as a duplicate,
     * so a different id replaces any update already on disk.
     */
    public synchronized boolean startAgentUpdate(StartAgentUpdateRequest request) {
        log.debug("Receive request " + request);
        String updateId = request.updateId;

        if (StringUtils.isEmpty(updateId)) {
            mResult = UpdateResult.RESULT_INVALID;
            log.error("Missing required updateId");
            return false;
        }

        // Get active update id
        clear2LoadKeys();
        if (mStores.containsKey(KEY_UPDATE_ID)
            && StringUtils.equals(mStores.getProperty(KEY_UPDATE_ID), updateId)) {
            log.warn("Update Id " + updateId + " already exists");
            mResult = UpdateResult.RESULT_DUPLICATE;
            return false;
        }

        if (StringUtils.isEmpty(request.url)
            || StringUtils.isEmpty(request.checksum)
            || StringUtils.isEmpty(request.fileSize)) {
            log.error("Missing required parameters");
            mResult = UpdateResult.RESULT_INVALID;
            return false;
        }

        // Removes the old package and config file so nothing from an earlier update is left
        // behind. The folder must be recreated before writeConfigFile, because the config file
        // lives inside it.
        File file = new File(PATH_AGENT_UPDATE);
        if (file.exists()) {
            if (file.isDirectory()) {
                Utils.deleteDirectory(file);
            } else {
                file.delete();
            }
        }
        file.mkdir();

        // Set update config
        mStores.clear();
        mStores.put(KEY_UPDATE_ID, updateId);
        mStores.put(KEY_URL, request.url);
        mStores.put(KEY_CHECKSUM, request.checksum);
        mStores.put(KEY_FILE_SIZE, request.fileSize);
        mStores.put(KEY_VERSION, request.version);
        mStores.put(KEY_OPTIONS, request.options);
        mStores.put(KEY_PACKAGE_FILENAME, request.packageFileName);
        mStores.put(KEY_RELATIVE_FOLDER_PATH, request.relativeFolderPath);
        mStores.put(KEY_METADATA_VMID, request.metadata_vmId);
        mStores.put(KEY_METADATA_CMDTOPIC, request.metadata_cmdTopic);
        mStores.put(KEY_METADATA_EDGEID, request.metadata_edgeId);
        mStores.put(KEY_METADATA_AGENTCOMMAND, request.metadata_agentCommand);
        mStores.put(KEY_METADATA_RESPONSETOPIC, request.metadata_responseTopic);

        // Reset status
        mStores.put(KEY_UPDATE_STATE, UpdateState.STATE_READY.name());

        if (!writeConfigFile()) {
            log.error("Failed to write config file");
            mResult = UpdateResult.RESULT_FAILURE;
            return false;
        }

        mResult = UpdateResult.RESULT_OK;
        log.info("Agent update starts, UpdateId: " + updateId
                 + ", version: " + mStores.getProperty(KEY_VERSION));

        return true;
    }

    /**
     * Cancels only when the id matches the stored update and the update has not reached UPDATING
     * or DONE; after that, the cron job or install may already be running.
     */
    public synchronized boolean cancelAgentUpdate(CancelAgentUpdateRequest request) {
        log.debug("Receive request " + request);
        String updateId = request.updateId;

        if (StringUtils.isEmpty(updateId)) {
            log.error("Require updateId to cancel");
            mResult = UpdateResult.RESULT_INVALID;
            return false;
        }

        clear2LoadKeys();
        if (!StringUtils.equals(updateId, mStores.getProperty(KEY_UPDATE_ID))) {
            log.error("Failed to find updateId " + updateId);
            mResult = UpdateResult.RESULT_NOT_FOUND;
            return false;
        }

        // The stored state must be a valid UpdateState name, or valueOf throws.
        mState = UpdateState.valueOf(mStores.getProperty(KEY_UPDATE_STATE));
        if (mState == UpdateState.STATE_UPDATING
            || mState == UpdateState.STATE_DONE) {
            log.warn("Cann't cancel update in progress or done for " + updateId);
            mResult = UpdateResult.RESULT_FAILURE;
            return false;
        }

        // Deletes the update folder and any cron file; the next tick then finds no active update.
        cleanup();
        log.info("Canceled agent update for " + updateId);
        return true;
    }

    /**
     * Builds a start request from the JSON file at PATH_TEST_JSON_CONF and runs the normal start
     * path; read and parse errors are only logged.
     */
    public synchronized void startAgentUpdate() {
        Path path = Path.of(PATH_TEST_JSON_CONF);
        if (!path.toFile().exists()) {
            log.error("Failed to find test config file");
            return;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String content = Utils.readTextFile(path, 1024L);
            JsonNode node = objectMapper.readTree(content);

            startAgentUpdate(new StartAgentUpdateRequest(node));
        } catch (Exception e) {
            log.error("Failed to trigger startAgentUpdate, error: " + e.getMessage());
        }
    }

    /**
     * Wraps the id in a JSON node under "ID" and passes it to the request-based cancel;
     * String.valueOf turns a null id into the text "null".
     */
    public synchronized void cancelAgentUpdate(String id) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            JsonNode node = objectMapper.createObjectNode().put("ID", String.valueOf(id));

            cancelAgentUpdate(new CancelAgentUpdateRequest(node));
        } catch (Exception e) {
            log.error("Failed to trigger cancelAgentUpdate, error: " + e.getMessage());
        }
    }

    /**
     * Must run before any tick happens; it keeps the shared timer and interval that each later
     * startTimer call reuses.
     */
    public void start(Timer sharedTimer, int timeoutSec) {
        mSharedTimer = sharedTimer;
        mTimeoutSec = timeoutSec;

        startTimer();
        log.debug("Update manager is started");
    }

    /**
     * Cancels only the pending tick; the stored update stays on disk, so a later start carries on
     * from its saved state.
     */
    public void stop() {
        try {
            if (mTimer != null) {
                mTimer.cancelTimer();
                mTimer = null;
            }

            log.debug("Update manager is stopped");
        } catch (Exception e) {
            log.error("Failed to stop lunch timer for UpdateManager, error: " + e.getMessage());
        }
    }

    /**
     * The null check on mTimer keeps repeated calls from stacking extra timers on the shared
     * Timer.
     */
    private void startTimer() {
        try {
            // Created just for a timeout timerTask
            if (mSharedTimer != null && mTimeoutSec > 0 && mTimer == null) {
                mTimer = new LaunchTimer("UpdateManagerTimer", this, mSharedTimer, mTimeoutSec);
            }
        } catch (Exception e) {
            log.error("Failed to start lunch timer for UpdateManager, error: " + e.getMessage());
        }
    }

    /**
     * Advances at most one state per call and returns false when no update is active or the state
     * cannot be saved. A failed step keeps its state, so the next tick retries it. For example, a
     * failed download stays in READY and downloads again, while a bad checksum stays in DOWNLOAD
     * and re-checks the same file.
     */
    private synchronized boolean manageUpdateState() {
        if(!getActiveUpdate()) {
            return false;
        }

        mState = UpdateState.valueOf(mStores.getProperty(KEY_UPDATE_STATE));
        // Kept so the WAIT to UPDATING transition can be spotted after the new state is saved.
        UpdateState previousState = mState;
        switch (mState) {
        case STATE_READY:
            // Download agent installation file
            if (downloadBuild()) {
                log.info("Succeed to launch agent download");
                mResult = UpdateResult.RESULT_OK;

                // Wait to check file status
                mState = UpdateState.STATE_DOWNLOAD;
            } else {
                log.error("Failed to download agent build");
                mResult = UpdateResult.RESULT_FAILURE;
            }
            break;
        // downloadBuild copies the whole stream before returning, so this step checks a file that
        // is already complete.
        case STATE_DOWNLOAD:
            // Check whether download packages are validate
            if (isDownloaded()) {
                log.info("Succeed to download agent build");
                mResult = UpdateResult.RESULT_OK;

                mState = UpdateState.STATE_WAIT;
            } else {
                log.error("Failed to download agent build");
                mResult = UpdateResult.RESULT_FAILURE;
            }
            break;
        case STATE_WAIT:
            //Trigger update after user log out
            if (!mForceInstall && isLoggedOn()) {
                //Keep waiting
            } else {
                log.info("Force install or no logon user now, trigger updating");
                if(launchAgentUpdate()) {
                    log.info("Succeed to launch agent update");
                    mResult = UpdateResult.RESULT_OK;

                    mState = UpdateState.STATE_UPDATING;
                } else {
                    log.error("Failed to launch agent update");
                    mResult = UpdateResult.RESULT_FAILURE;
                }
            }
            break;
        // Stays in UPDATING with no failure result until the installed version matches.
        case STATE_UPDATING:
            if (isUpdated()) {
                log.info("Succeed to update viewagent");
                mResult = UpdateResult.RESULT_OK;

                mState = UpdateState.STATE_DONE;
            }
            break;
        // Returns before the write below, since cleanup has emptied mStores and deleted the folder
        // that holds the config file.
        case STATE_DONE:
            cleanup();
            return true;
        default:
            break;
        }

        // Save state to file
        mStores.put(KEY_UPDATE_STATE, mState.name());
        // A write failure leaves the old state on disk, so the step runs again on the next tick.
        if (!writeConfigFile()) {
            log.error("Failed to update state to config file");
            mResult = UpdateResult.RESULT_FAILURE;
            return false;
        }
        log.info("Update key: " + mStores.getProperty(KEY_UPDATE_ID)
                + ", new state: " + mState + ", result: " + mResult);

        // Shutdown comes only after UPDATING has been saved, so a restarted agent resumes by
        // polling for the new version instead of launching the update again.
        if (previousState.equals(UpdateState.STATE_WAIT)
                && mState.equals(UpdateState.STATE_UPDATING)) {
            StandaloneAgent.shutdown();
        }

        return true;
    }

    /**
     * A missing agent instance counts as zero logged-on desktops.
     */
    private boolean isLoggedOn() {
        long count = Optional
            .ofNullable(StandaloneAgent.GetInstance())
            .map(StandaloneAgent::getLogonDesktopCount)
            .orElse(0L);

        if (count > 0L) {
            log.trace("Desktop count is " + count);
            return true;
        }
        return false;
    }

    /**
     * Takes the text after the last '-' on each matching product line and checks whether the
     * stored VERSION ends with it. For the sample line below, version is 5823166, so a VERSION of
     * 20.11.0-5823166 matches. A null VERSION never matches.
     */
    private boolean isUpdated() {
        try {
            String version = "";
            List<String> lines = Files.readAllLines(Path.of(StandaloneAgentConfig.getProductTxtFileName()));
            for (String line : lines) {
                //VMware-horizonagent-linux-x86_64-20.11.0-5823166
                if (StringUtils.startsWith(line, "VMware-horizonagent-linux-x86_64")) {
                    //Part after the last '-'
                    version = line.substring(line.lastIndexOf('-') + 1);
                    if (StringUtils.endsWith(mStores.getProperty(KEY_VERSION), version)) {
                        return true;
                    }
                }
            }
            log.debug("Version " + version + ", expected: " + mStores.getProperty(KEY_VERSION));
        } catch (IOException ex) {
            log.error("isUpdated IOException: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Any API value other than exactly "-A yes" is returned as it is, including null or empty. For
     * that default, INSTALL_OPTIONS from the config file is used, with the last matching line
     * winning. For the sample line, the result is " -O -T yes OFFLINE=true", keeping the space
     * after '='. If nothing is found, "-A yes" is used.
     */
    private String buildInstallOptions(String apiOptions) {
        // Options set by API call are used unless they equal the default option
        String defaultOption = "-A yes";
        if(!StringUtils.equals(apiOptions, defaultOption)) {
            return apiOptions;
        }

        // Read install options from viewagent-config.txt
        String options = "";
        try {
            for (String line : Files.readAllLines(Path.of("/etc/vmware/viewagent-config.txt"))) {
                //INSTALL_OPTIONS = -O -T yes OFFLINE=true
                if (StringUtils.startsWith(line, "INSTALL_OPTIONS")) {
                   options = line.substring(line.indexOf("=") + 1);
                }
            }
        } catch (IOException ex) {
            log.error("buildInstallOptions IOException: " + ex.getMessage());
        }

        if (StringUtils.isEmpty(options)) {
            log.warn("No install options found at viewagent-config.txt");
            options = defaultOption;
        }
        return options;
    }

    /**
     * An empty option becomes "default", and any other option without "-A yes" gets that prefix.
     * For example, " -O -T yes OFFLINE=true" becomes "-A yes  -O -T yes OFFLINE=true".
     */
    private boolean launchAgentUpdate() {
        //Check options
        String installOption = buildInstallOptions(mStores.getProperty(KEY_OPTIONS));
        if (StringUtils.isEmpty(installOption)) {
            installOption = "default";
        } else if (! StringUtils.contains(installOption, "-A yes")){
            installOption =  "-A yes " + installOption;
        }
        log.debug("Install option: " + installOption);

        // A line break in the option would split the cron entry and add lines to the cron file.
        if (StringUtils.containsAny(installOption, '\n', '\r')) {
            log.error("Install option spans multiple lines");
            return false;
        }

        //Add a new cron job
        Calendar now = Calendar.getInstance();
        // launch update script after 2 minutes
        now.add(Calendar.MINUTE, 2);
        //Fill in command fields of new cron entry
        String content = "SHELL=/bin/sh\nPATH=/usr/local/sbin:/usr/local/bin:/sbin:/bin:/usr/sbin:/usr/bin\n\n"
            //minute
            + String.valueOf(now.get(Calendar.MINUTE)) + " "
            //hour start from 0
            + String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + " "
            //day of month
            + String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + " "
            //month
            + String.valueOf(now.get(Calendar.MONTH) + 1) + " "
            //any day of week: cron runs an entry when either day field matches
            + "*" + " "
            //user
            + "root" + " "
            //cmd path
            + "/usr/lib/vmware/viewagent/titan/agentUpdate.sh"
            //option
            + " " + quoteCronArgument(installOption) + "\n";

        // The schedule fixes minute, hour, day and month two minutes ahead, and Calendar.add
        // carries any overflow. For example, 23:59 on 31 December gives "1 0 1 1", with MONTH
        // raised from zero-based. The entry matches only that minute of the year, and cleanup
        // removes the file once the update is done.
        try {
            Path path = Path.of(PATH_CRONJOB_FILE);
            Files.writeString(path, content);
            // Owner read-write and read-only for everyone else.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-r--r--"));

            log.trace("Cronjob content " + content);
            return true;
        } catch (IOException ex) {
            log.error("launchAgentUpdate IOException: " + ex.getMessage());
        } catch (Exception ex) {
            log.error("launchAgentUpdate Exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Quote a value as a single sh argument within a cron command line
     */
    private static String quoteCronArgument(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen), so it's becomes 'it'\''s'. It also escapes %, which cron would otherwise
        // treat as a line break in the command.
        return "'" + value.replace("'", "'\\''").replace("%", "\\%") + "'";
    }

    /**
     * Check downloaded file and its checksum
     * @return true if check that downloaded tar pass or false
     */
    private boolean isDownloaded() {
        File file = new File(PATH_AGENT_TAR);
        if (!file.exists()) {
            log.error("Failed to find downloaded file " + PATH_AGENT_TAR);
            return false;
        }

        //Check file size and checksum
        String checksum = "";
        try {
            Long fileSize = Files.size(file.toPath());
            // File size is compared as a decimal string, and the costly SHA-256 pass runs only
            // when the sizes match. Checksums must equal the stored text exactly, including case.
            if (StringUtils.equals(mStores.getProperty(KEY_FILE_SIZE), fileSize.toString())) {
                MessageDigest mdigest = MessageDigest.getInstance("SHA-256");
                checksum = Utils.getChecksum(mdigest, file);
                if (StringUtils.equals(checksum, mStores.getProperty(KEY_CHECKSUM))) {
                    return true;
                }
            }

            log.debug("File size " + fileSize + ", checksum " + checksum
                    + ". Expected " + mStores.getProperty(KEY_FILE_SIZE)
                    + ", " + mStores.getProperty(KEY_CHECKSUM));
        } catch (IOException e) {
            log.error("isDownloaded IOException " + e.getMessage());
        } catch (Exception e) {
            log.error("isDownloaded Exception " + e.getMessage());
        }

        return false;
    }

    private boolean downloadBuild() {
        try {
            File file = new File(PATH_AGENT_TAR);
            // Files.copy without a replace option fails if the target exists, so an old or partial
            // package is removed first.
            if (file.exists()) {
                file.delete();
            }

            // A missing or badly formed URL raises MalformedURLException, which is an IOException,
            // so it ends up as a false return.
            URL url = new URL(mStores.getProperty(KEY_URL));
            try (InputStream in = url.openStream()) {
                Files.copy(in, Paths.get(PATH_AGENT_TAR));
            }
            return true;
        } catch (IOException ex) {
            log.error("Download exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Reloads from disk; an update is active only while the stored properties hold an update id.
     */
    private boolean getActiveUpdate() {
        clear2LoadKeys();
        // Always one active update only
        if (!mStores.isEmpty()
            && mStores.containsKey(KEY_UPDATE_ID)) {
            return true;
        }
        return false;
    }

    /**
     * Cleanup all agent update files and dirs if update is done or canceled
     */
    private void cleanup() {
        //Reset update state to init
        mState = UpdateState.STATE_READY;
        mResult = UpdateResult.RESULT_OK;
        mForceInstall = false;
        // Clearing memory alone is not enough: deleting the folder removes the config file, so
        // later reloads find nothing.
        mStores.clear();

        Utils.deleteDirectory(new File(PATH_AGENT_UPDATE));

        //Clear cron job
        File file = new File(PATH_CRONJOB_FILE);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Reloads state first, so the tick that moves to DONE still reports DONE, and after the next
     * tick's cleanup nothing more is sent. mState and mResult come from memory, but the id and
     * metadata come from the reloaded file.
     */
    private synchronized void notifyUpdateProgress() {
        if (getActiveUpdate()
            && mqttHandler != null) {
            JSONObject obj = new JSONObject();
            obj.put("RESULT", mResult.name());
            obj.put("STATE",mState.name());
            obj.put(KEY_UPDATE_ID, mStores.getProperty(KEY_UPDATE_ID));

            // Metadata of the update request
            JSONObject metadata = new JSONObject();
            metadata.put(KEY_METADATA_VMID, mStores.get(KEY_METADATA_VMID));
            metadata.put(KEY_METADATA_EDGEID, mStores.get(KEY_METADATA_EDGEID));
            metadata.put(KEY_METADATA_CMDTOPIC, mStores.get(KEY_METADATA_CMDTOPIC));
            metadata.put(KEY_METADATA_AGENTCOMMAND, mStores.get(KEY_METADATA_AGENTCOMMAND));
            metadata.put(KEY_METADATA_RESPONSETOPIC, mStores.get(KEY_METADATA_RESPONSETOPIC));
            obj.put("METADATA", metadata);

            mqttHandler.publishSessionResponse(obj.toString());
        } else {
            log.trace("No need to nofity update progress");
        }
    }

    /**
     * Always empties the store first; a missing file means no active update and returns true with
     * an empty store. Returns false only when reading fails.
     */
    private boolean clear2LoadKeys() {
        mStores.clear();

        //Read the configFile
        if (!new File(PATH_AGENT_UPDATE_CONF).exists()) {
            return true;
        }

        try (FileReader reader = new FileReader(PATH_AGENT_UPDATE_CONF)) {
            mStores.load(reader);

            return true;
        } catch (IOException ex) {
            log.error("clear2LoadProperty IOException " + ex.getMessage());
        }

        return false;
    }

    /**
     * An empty store writes nothing and reports success. FileWriter fails when the update folder
     * is missing, which is why startAgentUpdate recreates the folder before calling this.
     */
    private boolean writeConfigFile() {
        //Write back
        if (!mStores.isEmpty()) {
            try (FileWriter writer = new FileWriter(PATH_AGENT_UPDATE_CONF)) {
                mStores.store(writer, "config updated by update manager");
            } catch (FileNotFoundException ex) {
                log.error("writeConfigFile FileNotFoundException " + ex.getMessage());
                return false;
            } catch (IOException ex) {
                log.error("writeConfigFile IOException " + ex.getMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * Steps the state machine, publishes the result, then reschedules. mTimer must be cleared
     * first because startTimer only creates a timer when it is null.
     */
    @Override
    public void onLaunchTimerTimeout() {
        manageUpdateState();
        notifyUpdateProgress();

        // Restart timer
        mTimer = null;
        startTimer();
    }
}

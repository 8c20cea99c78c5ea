/*
 * Runs a diagnostic collection script in a new temporary folder, zips its output there and uploads
 * the zip asynchronously to an Azure blob endpoint given by the caller. One shared instance tracks
 * progress in an atomic status that moves from INIT to IN_PROGRESS, then to FAILED or DONE.
 * collectDct returns true as soon as the upload has started, and the upload callbacks set the
 * final status and delete the folder. The last folder is remembered so a later run can delete one
 * that was left behind.
 */
package com.vmware.vdi.agent.standalone.titan;

import com.azure.storage.blob.BlobAsyncClient;
import com.azure.storage.blob.BlobClientBuilder;
import com.vmware.vdi.agent.standalone.utility.LinuxUtilities;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class DctHandler {
    private static Logger log = Logger.getLogger(DctHandler.class);

    private static DctHandler mInstance = null;

    public static enum Status { INIT, IN_PROGRESS, FAILED, DONE }

    private AtomicReference<Status> mStatus = new AtomicReference<Status>(Status.INIT);

    private volatile File mDctDir = null;

    // Prefix of the fresh private folder in the temp directory that each collection works in
    private static final String DCT_FOLDER_PREFIX =
         "agentdct";
    private static final String SCRIPT_DCT_COLLECT =
       "/usr/lib/vmware/viewagent/bin/dct-debug.sh";

    private DctHandler() {
    }

    public synchronized static DctHandler getInstance() {
        if (mInstance == null) {
            mInstance = new DctHandler();
        }

        return mInstance;
    }

    public Status getStatus() {
        return mStatus.get();
    }

    public boolean collectDct(String urlToken) {
        if (StringUtils.isEmpty(urlToken)) {
            log.error("Empty urlToken is specified");
            return false;
        }

        // getAndSet claims the run atomically, so of two concurrent callers only one proceeds; any
        // other status, including FAILED or DONE, lets a new run start.
        if (mStatus.getAndSet(Status.IN_PROGRESS) == Status.IN_PROGRESS) {
            log.warn("DCT collection is already running");
            return false;
        }

        if (!createDct()) {
            log.error("Failed to create dctlog file");
            mStatus.set(Status.FAILED);
            return false;
        }

        if(!uploadDct(urlToken)) {
            log.error("Failed to upload dctlog file");
            mStatus.set(Status.FAILED);
            return false;
        }

        return true;
    }

    private boolean createDct() {
        File dctDir;
        try {

            if (mDctDir != null) {
                Utils.deleteDirectory(mDctDir); // the previous collection's folder, left where it failed
            }

            // createTempDirectory adds a unique suffix to the prefix, so each run gets a distinct
            // folder.
            dctDir = Files.createTempDirectory(DCT_FOLDER_PREFIX).toFile();
            mDctDir = dctDir;
            log.trace("DCT folder is {}", dctDir);

            // The && chain zips only if the script exits successfully, and zip takes every file
            // the script left in the folder; cd - after ; runs either way.
            String command =
                "cd " + dctDir + " && " +
                SCRIPT_DCT_COLLECT + " && " +
                "zip agentdct.zip *; cd -";

            List<String> params = new ArrayList<String>();
            params.add("sh");
            params.add("-c");
            params.add(command);

            int waitSeconds = 60;

            // The 60-second limit is passed as 60000 milliseconds, and a false result is logged as
            // a timeout.
            if (!LinuxUtilities.runScript(params, "Create dctlog file", true, waitSeconds * 1000L)) {
                log.error("Create dctlog file timeout");
                return false;
            }

        } catch (Exception e) {
            log.error("createDct exception: " + e.getMessage());
            return false;
        }

        // The presence of the zip is what confirms the script produced output.
        if (!Utils.isFileExist(dctDir + "/agentdct.zip")) {
            log.error("Failed to find dctlog file");
            return false;
        }

        log.info("Dctlog file is generated");
        return true;
    }

    private boolean uploadDct(String urlToken) {
        log.info("Begin to upload dctlog file");
        // The folder is captured in a local so the lambdas delete this run's folder.
        File dctDir = mDctDir;
        try {
            // The caller's token string is used as the whole blob endpoint.
            BlobAsyncClient client = new BlobClientBuilder().endpoint(urlToken).buildAsyncClient();
            // The existing blob is overwritten, and subscribe starts the upload without blocking,
            // so this returns true before the outcome is known.
            client.uploadFromFile(dctDir + "/agentdct.zip", true)
                .doOnSuccess(success -> this.onSuccess(dctDir))
                .doOnError(throwable -> this.onError(dctDir, throwable.getMessage()))
                .subscribe();
            return true;
        } catch (Exception e) {
            Utils.deleteDirectory(dctDir);
            log.error("uploadDct exception: " + e.getMessage());
            return false;
        }
    }

    private void onSuccess(File dctDir) {
        // compareAndSet changes the status only while it is still IN_PROGRESS.
        mStatus.compareAndSet(Status.IN_PROGRESS, Status.DONE);
        Utils.deleteDirectory(dctDir);
        log.info("Succeed to upload dctlog file");
    }

    private void onError(File dctDir, String message) {
        mStatus.compareAndSet(Status.IN_PROGRESS, Status.FAILED);
        Utils.deleteDirectory(dctDir);
        log.error("Failed to upload dctlog file due to " + message);
    }
}

package com.vmware.vdi.agent.standalone.titan;

import com.azure.storage.blob.BlobAsyncClient;
import com.azure.storage.blob.BlobClientBuilder;
import com.vmware.vdi.agent.standalone.utility.LinuxUtilities;
import com.vmware.vdi.agent.standalone.utility.Utils;
import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class DctHandler {
    private static Logger log = Logger.getLogger(DctHandler.class);

    private static DctHandler mInstance = null;

    public static enum Status { INIT, IN_PROGRESS, FAILED, DONE }

    private AtomicReference<Status> mStatus = new AtomicReference<Status>(Status.INIT);

    private static final String DCT_FOLDER =
         "/tmp/agentdct";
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

        if (getStatus() == Status.IN_PROGRESS) {
            log.warn("DCT collection is already running");
            return false;
        }

        mStatus.set(Status.IN_PROGRESS);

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
        File dctDir = new File(DCT_FOLDER);
        try {

            Utils.deleteDirectory(dctDir);

            boolean result = dctDir.mkdir();
            log.trace("mkdir result is {}", result);

            String command =
                "cd " + DCT_FOLDER + " && " +
                SCRIPT_DCT_COLLECT + " && " +
                "zip agentdct.zip *; cd -";

            List<String> params = new ArrayList<String>();
            params.add("sh");
            params.add("-c");
            params.add(command);

            int waitSeconds = 60;

            if (!LinuxUtilities.runScript(params, "Create dctlog file", true, waitSeconds * 1000L)) {
                log.error("Create dctlog file timeout");
                return false;
            }

        } catch (Exception e) {
            log.error("createDct exception: " + e.getMessage());
            return false;
        }

        if (!Utils.isFileExist(DCT_FOLDER + "/agentdct.zip")) {
            log.error("Failed to find dctlog file");
            return false;
        }

        log.info("Dctlog file is generated");
        return true;
    }

    private boolean uploadDct(String urlToken) {
        log.info("Begin to upload dctlog file");
        try {
            BlobAsyncClient client = new BlobClientBuilder().endpoint(urlToken).buildAsyncClient();
            client.uploadFromFile(DCT_FOLDER + "/agentdct.zip", true)
                .doOnSuccess(success -> this.onSuccess())
                .doOnError(throwable -> this.onError(throwable.getMessage()))
                .subscribe();
            return true;
        } catch (Exception e) {
            Utils.deleteDirectory(new File(DCT_FOLDER));
            log.error("uploadDct exception: " + e.getMessage());
            return false;
        }
    }

    private void onSuccess() {
        mStatus.compareAndSet(Status.IN_PROGRESS, Status.DONE);
        Utils.deleteDirectory(new File(DCT_FOLDER));
        log.info("Succeed to upload dctlog file");
    }

    private void onError(String message) {
        mStatus.compareAndSet(Status.IN_PROGRESS, Status.FAILED);
        Utils.deleteDirectory(new File(DCT_FOLDER));
        log.error("Failed to upload dctlog file due to " + message);
    }
}

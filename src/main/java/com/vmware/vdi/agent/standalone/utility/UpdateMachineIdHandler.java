/*
 * Reads a machine id from a fixed file and passes the trimmed text to an
 * UpdateMachineIdEventHandler. start hands this object to a FileMonitor as its Runnable. Each run
 * spawns a worker thread that executes UpdateMachineIdMonitor and waits up to three minutes for
 * it. A worker still alive after that is interrupted, given another minute, and reported through
 * InterruptUpdatingMachineId. stop clears the running flag, so later runs return at once.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateMachineIdHandler implements Runnable {
    private static Logger log = Logger.getLogger(UpdateMachineIdHandler .class);
    private volatile boolean running = false;
    private FileMonitor fileMonitor;
    private Thread updateMachineIdMonitorThread = null;
    /**
     * -1 when no worker is tracked; it is reset as soon as a worker times out.
     */
    private long updateMachineIdMonitorThreadId = -1;
    private UpdateMachineIdMonitor updateMachineIdImpl;
    UpdateMachineIdEventHandler updateMachineIdEventHandler;

    public interface UpdateMachineIdEventHandler {
        public void UpdateMachineId(String machineId);
        public void InterruptUpdatingMachineId();
    }

    private static String MACHINE_ID_DIRECTORY = "/var/run/vmware/viewagent/";
    private static String MACHINE_ID_FILE = "machineId";
    private Path machineIdPath;

    /**
     * Compared with the trimmed content's character count, and it only triggers a warning;
     * oversized content is still passed on.
     */
    private static long MAX_MACHINEID_SIZE = 1024000L;
    private static String AGENT_PRIVATE_KEY = "agentPrivateKey";
    private static long UPDATE_MACHINE_ID_TIMEOUT = 180000L;    // 3 minutes

    public long getUpdateMachineIdMonitorThreadId() {
        return updateMachineIdMonitorThreadId;
    }

    /**
     * Throws if called again before stop.
     */
    public synchronized void  start(UpdateMachineIdEventHandler eventHandler) {
        if (running) {
            throw new RuntimeException("Update Machine Id Event Handler handler is already running");
        }
        running = true;

        updateMachineIdEventHandler = eventHandler;
        machineIdPath = Paths.get(MACHINE_ID_DIRECTORY, MACHINE_ID_FILE);
        log.info("Starting monitor the file " + machineIdPath.toString());
        fileMonitor = new FileMonitor();
        fileMonitor.start(machineIdPath, this, false);
        this.updateMachineIdImpl = new UpdateMachineIdMonitor();
    }

    public synchronized void stop() {
        running = false;
        fileMonitor.stop();
    }

    @Override
    public void run() {
        if(!running) {
            log.warn("UpdateMachineIdHandler already stop, skip update machineID.");
            return;
        }

        // While an earlier run still holds its worker, this update is dropped instead of starting
        // a second reader.
        if(updateMachineIdMonitorThread != null) {
            log.warn("updateMachineIdMonitorThread already existed, skip update machineID.");
            return;
        }

        try {
            updateMachineIdMonitorThread = new Thread(updateMachineIdImpl);
            updateMachineIdMonitorThreadId = updateMachineIdMonitorThread.getId();
            updateMachineIdMonitorThread.setName("updateMachineIdImpl-" + updateMachineIdMonitorThreadId);
            updateMachineIdMonitorThread.start();

            try {
                updateMachineIdMonitorThread.join(UPDATE_MACHINE_ID_TIMEOUT);
            } catch (InterruptedException e) {
                log.error("update machine id monitor thread interrupted: " + e.getMessage());
            }

            // This is also reached when the three-minute join is interrupted. An
            // InterruptedException from the one-minute join goes to the outer catch and skips the
            // InterruptUpdatingMachineId call.
            if(updateMachineIdMonitorThread.isAlive()) {
                log.info("Update machine id timeout, interrupt the thread forcely.");
                updateMachineIdMonitorThreadId = -1;
                updateMachineIdMonitorThread.interrupt();

                //give it 1 min to clean itself up; a thread that never ends
                //cannot be killed, so it is left behind
                updateMachineIdMonitorThread.join(60000);
                this.updateMachineIdEventHandler.InterruptUpdatingMachineId();
            }
        }
        catch (Exception e) {
            log.error("update machine id monitor thread failed: " + e.getMessage());
        }
        finally {
            // Clearing these whether the worker finished, timed out or failed lets the next run
            // start a new worker.
            updateMachineIdMonitorThreadId = -1;
            updateMachineIdMonitorThread = null;
        }
    }

    /**
     * Empty content ends the update without notifying the handler, and exceptions are only logged.
     */
    protected class UpdateMachineIdMonitor implements Runnable {
        @Override
        public void run()  {
            try {
                log.info("Starting update machine id thread.");

                // Read the file
                String content =  Utils.readTextFile(machineIdPath, -1);
                // Trim the content to ensure there is no leading or trailing white space.
                content = content.trim();
                if (content.isEmpty()) {
                    if (log.isDebugEnabled()) {
                        log.debug("The file " + MACHINE_ID_FILE + " is empty");
                    }
                    return;
                }
                if (content.length() > MAX_MACHINEID_SIZE) {
                    log.warn("The length of file {} is {} bytes which is larger than {} bytes.",
                         MACHINE_ID_FILE, content.length(), MAX_MACHINEID_SIZE);
                }
                // Hide the agentPrivateKey's value in the log
                if (log.isDebugEnabled()) {
                    // For a;agentPrivateKey=abc;b the debug line shows a;agentPrivateKey=XXXX;b;
                    // if no ';' follows the key, nothing is logged.
                    int begin = content.indexOf(AGENT_PRIVATE_KEY);
                    if (begin != -1) {
                        int end = content.indexOf(";", begin);
                        if (end != -1) {
                            log.debug("Getting the machine id from file: " + content.substring(0, begin+AGENT_PRIVATE_KEY.length()) +
                                      "=XXXX" + content.substring(end, content.length()));
                        }
                    } else {
                        log.debug("The machine id does not contain private key.");
                    }
                }

                updateMachineIdEventHandler.UpdateMachineId(content);
            }  catch (Exception e)  {
                log.error("Error watching machine id file: " + e.getMessage(), e);
            }
        }
    }
}

package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.agent.common.XmlUtils;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.logger.NDC;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LinuxUtilities {
    private static Logger log = Logger.getLogger(LinuxUtilities.class);
    private static final String OPCODE = "opcode";

    /**
     * Will parse the process list, and determine the pids of a given process.
     *
     * This method has the potential to return false positives if the processList is not correctly
     * formated, so we need to be conservative on what we return.
     *
     * @param processList
     *            a list of processes.
     * @param processName
     *            process to check for.
     * @return a list of pid's for the given process.
     */
    public static List<String> determinePid(List<String> processList, String processName) {
        //look for the process in the list
        List<String> ret = new ArrayList<String>();
        for (String line : processList) {
            // Matching is by substring anywhere in the line, so a name also matches lines whose
            // command or arguments merely contain it.
            if (line.contains(processName)) {
                log.debug("found process: " + line);
                // The second whitespace-separated field is the pid in ps -ef output: "root 1234 1
                // 0 10:00 ? 00:00:01 /usr/bin/foo" gives "1234". Lines with fewer than two fields
                // are logged and skipped, and an empty list gives an empty result.
                String[] segs = line.split("\\s+");
                if (segs.length < 2) {
                    log.error("Badly formatted line: " + line);
                } else {
                    ret.add(segs[1]);
                    log.debug("found pid: " + segs[1]);
                }
            }
        }
        return ret;
    }

    /**
     * WARNING: requires sudo privileges for the current user.
     *
     * The second param is the sudo password, written to the stdin of sudo.
     *
     * @param pid pid of process
     * @param password sudo password
     */
    @Deprecated
    public static boolean killProcess(String pid, final String password) {
        BufferedReader stdout = null;
        BufferedWriter stdin = null;
        try {
            log.debug("killing " + pid + "");
            // -S makes sudo read the password from stdin, which is why the password is written
            // below followed by a newline.
            ProcessBuilder pb = new ProcessBuilder("sudo", "-S", "kill", "-9", pid);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            stdout = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));

            stdin = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), "UTF-8"));
            stdin.write(password + "\n");
            stdin.flush();

            String line = null;
            // Reading to end of stream waits until sudo closes its merged output, before destroy
            // and waitFor run.
            while ((line = stdout.readLine()) != null) {
                log.debug("Stdout: " + line);
            }

            p.destroy();

            p.waitFor();
            log.debug("exit value:" + p.exitValue());
            // True is returned whatever sudo's exit value; only an IOException leads to false.
            return true;
        } catch (IOException e) {
            log.error("Failed to kill process " + pid + ":" + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to kill process " + pid + ":" + e.getMessage(), e);
            }

        } catch (InterruptedException ex) {
            if (log.isDebugEnabled()) {
                log.debug("Interrupted while waiting for process to complete");
            }
            return true;
        } finally {
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e1) {
                    if (log.isDebugEnabled()) {
                        log.debug("error while closing reader:" + e1.getMessage(), e1);
                    }
                }
                stdout = null;
            }
            if (stdin != null) {
                try {
                    stdin.close();
                } catch (IOException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("error while closing writer:" + e.getMessage(), e);
                    }
                }
                stdin = null;
            }
        }
        return false;
    }

    public static List<String> getProcessList() {
        final List<String> ret = new ArrayList<String>();
        BufferedReader stdout = null;

        try {
            // Errors are merged into stdout, so any ps error text would also appear as list
            // entries.
            ProcessBuilder pb = new ProcessBuilder("ps", "-ef");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            stdout = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));

            String line = null;
            while ((line = stdout.readLine()) !=null )
                ret.add(line);

            p.destroy();
            return ret;
        } catch (IOException e) {
            // On failure the lines read so far are returned. Callers get a possibly empty list,
            // never null.
            log.error("Failed to get process list:" + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to get process list" + e.getMessage(),e);
            }

        } finally {
            if (stdout != null) {
                try {
                    stdout.close();
                } catch (IOException e1) {
                    if (log.isDebugEnabled()) {
                        log.debug("error while closing reader:" + e1.getMessage(), e1);
                    }
                }
                stdout = null;
            }
        }
        return ret;
    }

    /**
     * Run the given script on a separate thread without waiting for it to terminate.
     * @param scriptPath Path of the script to execute.
     * @param scriptId Unique identifier mainly used for logging purposes.
     * @throws Exception
     */
    public static void runScript(String scriptPath, String scriptId) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(scriptPath);
        runScript(cmd, scriptId);
    }

    /**
     * Run the given script on a separate thread without waiting for it to terminate.
     *
     * @param cmd
     *            List of parameters to execute.
     * @param scriptId
     *            Unique identifier mainly used for logging purposes.
     * @throws Exception
     */
    public static void runScript(List<String> cmd, String scriptId) throws Exception {
        runScript(cmd, scriptId, null);
    }

    /**
     * Run the given script and, if blocking, wait up to timeoutMilliSec for execution to terminate.
     *
     * @param scriptPath
     *            Path of the script to execute.
     * @param scriptId
     *            arbitrary ID to associate with this script
     * @param blocking
     *            true if the call should block until runScript completes, false otherwise
     * @param timeoutMilliSec
     *            time to wait before interrupting the script thread, if blocking was set to true;
     *            0 is interpreted as waiting forever
     * @return false if the script thread was still running after the timeout, true otherwise
     */
    public static boolean runScript(String scriptPath, String scriptId, boolean blocking, long timeoutMilliSec) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(scriptPath);
        return runScript(cmd, scriptId, blocking, timeoutMilliSec);
    }

    /**
     * Run the given script and, if blocking, wait up to timeoutMilliSec for execution to terminate.
     *
     * @param cmd
     *            List of parameters to execute.
     * @param scriptId
     *            arbitrary ID to associate with this script
     * @param blocking
     *            true if the call should block until runScript completes, false otherwise
     * @param timeoutMilliSec
     *            time to wait before interrupting the script thread, if blocking was set to true;
     *            0 is interpreted as waiting forever
     * @return false if the script thread was still running after the timeout, true otherwise
     */
    public static boolean runScript(List<String> cmd, String scriptId, boolean blocking, long timeoutMilliSec) throws Exception {
        return runScript(cmd, scriptId, null, blocking, timeoutMilliSec);
    }

    /**
     * Run the given script on a separate thread without waiting for it to
     * terminate. If successful the input list of writeList will be written to the
     * script's stdin.
     *
     * @param cmd
     *            List of parameters to execute.
     * @param scriptId
     *            Unique identifier mainly used for logging purposes.
     * @param writeList
     *            Contains list of parameters to write to stdin of the script.
     *            Optional user could specify it.
     * @throws Exception
     */
    public static void runScript(List<String> cmd, String scriptId, List<String> writeList) throws Exception {
        if ((cmd == null) || cmd.isEmpty()) {
            throw new Exception("No parameters specified");
        }
        runScript(cmd, scriptId, writeList, false, 0);
    }

    /**
     * Run the given script and, if blocking, wait for up to timeoutMilliSec
     * execution to terminate. If successful the input list of stdinParams will
     * be written to the script's stdin.
     *
     * @param cmds
     *            List of parameters to execute.
     * @param scriptId
     *            Unique identifier mainly used for logging purposes.
     * @param stdinParams
     *            Contains list of parameters to write to stdin of the script.
     *            Optional user could specify it.
     * @param blocking
     *            true if the call should block until runScript completes, false otherwise
     * @param timeoutMilliSec
     *            time to wait before interrupting the script thread, if blocking was set to true;
     *            0 is interpreted as waiting forever
     * @throws Exception
     * @return false if the script thread was still running after the timeout, true otherwise
     */
    public static boolean runScript(List<String> cmds, String scriptId,
            List<String> stdinParams, boolean blocking, long timeoutMilliSec) throws Exception {
        if ((cmds == null) || cmds.isEmpty()) {
            throw new Exception("No parameters specified");
        }

        // A null thread only comes from an empty command, which was already rejected above.
        Thread runScript = createRunScriptThread(cmds, scriptId, stdinParams);
        if (runScript == null) {
            throw new Exception("Create the run script thread failed");
        }

        runScript.start();

        // When blocking is false, the timeout is ignored and the method returns true right after
        // start.
        if (blocking) {
            //the calling thread will block until the script thread completes, or the timeout expires
            runScript.join(timeoutMilliSec);
            // Still alive after join means the timeout elapsed; join(0) waits with no limit. The
            // interrupt makes the runner's waitFor throw, which is logged, and the runner thread
            // then finishes. The child process itself is not destroyed here.
            if(runScript.isAlive()) {
                runScript.interrupt();
                return false;
            }
        }

        return true;
    }

    /**
     * Run the given script and wait for up to timeoutMilliSec execution to
     * terminate. If successful the input list of stdinParams will be written to
     * the script's stdin.
     *
     * Attempts to kill the process if it does not terminate within
     * the timeoutMilliSec timeout.
     *
     * @param cmds
     *            List of parameters to execute.
     * @param scriptId
     *            Unique identifier mainly used for logging purposes.
     * @param stdinParams
     *            Contains list of parameters to write to stdin of the script.
     *            Optional user could specify it.
     * @param timeoutMilliSec
     *            time to wait before terminating the script
     * @throws Exception
     * @return true if the script terminated with exit code 0, false otherwise
     */
    public static boolean runScriptWithRC(List<String> cmds, String scriptId,
            List<String> stdinParams, long timeoutMilliSec) throws Exception {
        // rc starts non-zero, so a timeout, an interrupt or a failed start all make the method
        // return false.
        int rc = 1;
        StreamLogger sl = null;
        BufferedWriter bw = null;
        Process p = null;

        try {
            NDC.push(scriptId);

            // p is still null here, so only the id and command are logged.
            if (log.isDebugEnabled()){
                log.debug("Running script: " + procInfo(p, cmds, scriptId));
            }

            ProcessBuilder pb = new ProcessBuilder(cmds);
            pb.redirectErrorStream(true);
            p = pb.start();

            // When given, stdinParams must hold at least one entry. Entries are joined with "\n"
            // and get no trailing newline, so ["a", "b"] sends "a\nb". Closing the writer gives
            // the script end of input.
            if (stdinParams != null) {
                bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), "UTF-8"));
                bw.write(stdinParams.get(0));
                for (int i = 1; i < stdinParams.size(); i++) {
                    bw.write("\n");
                    bw.write(stdinParams.get(i));
                }
                bw.flush();
                bw.close();
            }

            // Output is drained on its own thread so the script can't stall on a full pipe while
            // this thread waits for it.
            sl = new StreamLogger(scriptId, p.getInputStream());
            sl.start();

            try {
                if (log.isDebugEnabled()) {
                    log.debug("Waiting for process to terminate, script: " + procInfo(p, cmds, scriptId));
                }

                // Unlike runScript, a timeout of 0 or less does not mean forever here. waitFor
                // returns at once, and a script that is still running is destroyed.
                if (p.waitFor(timeoutMilliSec, TimeUnit.MILLISECONDS)) {
                    rc = p.exitValue();
                } else {
                    p.destroyForcibly();
                    log.error("Timed out executing script: " + scriptId);
                }
            } catch (InterruptedException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Interrupted while waiting for process to terminate, " + procInfo(p, cmds, scriptId));
                }
                p.destroyForcibly();
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers can still see it.
                Thread.currentThread().interrupt();
            }
        } catch (IOException exc) {
            log.error("Failed to run script: " + procInfo(p, cmds, scriptId) + ", error: " + exc.getMessage());
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException exc) {
                    log.error("Error closing buffered writer: " + exc.getMessage(), exc);
                }
                bw = null;
            }

            if (log.isDebugEnabled()) {
                log.debug("Script finished: " + procInfo(p, cmds, scriptId));
            }

            if (sl != null) {
                sl.stop();
            }

            // This pop matches the push at the start of the try, which has run even if the process
            // failed to start.
            NDC.pop();
            NDC.remove();
        }

        return rc == 0;
    }

    /**
     * Builds a log description. The pid is added once the process exists, and the exit value only
     * after it has ended, because exitValue throws while the process is running.
     */
    private static String procInfo(Process p, List<String> cmds, String scriptId) {
        StringBuilder procInfoSb = new StringBuilder("Id: ").append(scriptId);
        procInfoSb.append(", cmd: ").append(Arrays.toString(cmds.toArray()));

        if (p != null) {
            procInfoSb.append(", pid: ").append(p.pid());
            if (!p.isAlive()) {
                procInfoSb.append(", exit(").append(p.exitValue()).append(").");
            }
        }

        return procInfoSb.toString();
    }

    /**
     * Builds, but does not start, a thread that runs the command to completion, feeds it
     * stdinParams and logs its output. Returns null for a null or empty command.
     */
    private static Thread createRunScriptThread(List<String> cmds, String scriptId,
            List<String> stdinParams) {
        if ((cmds == null) || cmds.isEmpty()) {
            log.error("No parameters specified for run script");
            return null;

        }

        // Execute and log all stdout on a different thread.
        Thread runScript = new Thread(new Runnable() {
            private String procInfo(Process p) {
                StringBuilder procInfoSb = new StringBuilder("Id: ").append(scriptId);
                procInfoSb.append(", cmd: ").append(Arrays.toString(cmds.toArray()));

                if (p != null) {
                    procInfoSb.append(", pid: ").append(p.pid());
                    if (!p.isAlive()) {
                        procInfoSb.append(", exit(").append(p.exitValue()).append(").");
                    }
                }

                return procInfoSb.toString();
            }

            @Override
            public void run() {
                StreamLogger sl = null;
                BufferedWriter bw = null;
                Process p = null;

                try {
                    NDC.push(scriptId);

                    if (log.isDebugEnabled()) {
                        log.debug("Running script: " + procInfo(p));
                    }

                    ProcessBuilder pb = new ProcessBuilder(cmds);
                    pb.redirectErrorStream(true);
                    p = pb.start();

                    // Same stdin rule as in runScriptWithRC: the list must be non-empty when
                    // given, entries are joined with "\n", and the writer is then closed.
                    if (stdinParams != null) {
                        bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), "UTF-8"));
                        bw.write(stdinParams.get(0));
                        for (int i = 1; i < stdinParams.size(); i++) {
                            bw.write("\n");
                            bw.write(stdinParams.get(i));
                        }
                        bw.flush();
                        bw.close();
                    }

                    sl = new StreamLogger(scriptId, p.getInputStream());
                    sl.start();

                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("waiting for process to terminate, script: " + procInfo(p));
                        }
                        // This waitFor has no limit. Its only bound is the caller interrupting
                        // this thread, as runScript does on timeout.
                        int rc = p.waitFor();
                        if (log.isDebugEnabled()) {
                            log.debug("process terminated with rc " + rc + ", script: " + procInfo(p));
                        }
                    } catch (InterruptedException ex) {
                        if (log.isDebugEnabled()) {
                            log.debug("interrupted while waiting for process to terminate, " + procInfo(p));
                        }
                    }

                } catch (IOException exc) {
                    log.error("Failed to run script: " + procInfo(p) + ", error: " + exc.getMessage());
                } finally {
                    if (bw != null) {
                        try {
                            bw.close();
                        } catch (IOException exc) {
                            log.error("Failed to write Auth Token:"+ exc);
                            if (log.isDebugEnabled()) {
                                log.debug(
                                        "Failed to write Auth Token:"+ exc,
                                        exc);
                            }
                        }
                        bw = null;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Script finished: " + procInfo(p));
                    }

                    if (sl != null) {
                        sl.stop();
                    }

                    NDC.pop();
                    NDC.remove();
                }
                if (log.isDebugEnabled()) {
                    log.debug("thread finished...");
                }
            }
        });
        // getId gives each runner thread a distinct name in the logs.
        runScript.setName("Script Runner " + runScript.getId());

        return runScript;
    }

    /**
     * Logs each line of a stream at debug level, tagged with id, on its own thread. It runs until
     * end of stream, stop() or a read error, and closes the reader when the thread ends.
     */
    public static class StreamLogger implements Runnable {
        private final String id;
        private final BufferedReader reader;
        private Thread t;
        private volatile boolean running = false;

        public StreamLogger(String id, InputStream is) throws IOException {
            this.id = id;
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        }

        public void start() {
            running = true;
            t = new Thread(this, "Script Stdout");
            t.start();
        }

        /**
         * start must have run first, because t is only set there.
         */
        public void stop() {
            running = false;
            t.interrupt();
        }

        @Override
        public void run() {
            try {
                NDC.push(id);
                String line = null;
                while (running) {
                    // Polling ready() with 100 ms sleeps, instead of blocking in readLine, lets
                    // the running flag and the interrupt from stop take effect between reads.
                    if (reader.ready()) {
                        if ((line = reader.readLine()) != null) {
                            if (log.isDebugEnabled()) {
                                log.debug(id + ": " + line);
                            }
                        } else {
                            // readLine returning null means end of stream, that is, the process
                            // has closed its output.
                            break;
                        }
                    } else {
                        Thread.sleep(100);
                    }

                }
            } catch (InterruptedException e) {
            // do nothing on interrupt
            }catch (Exception e) {
                log.error("Error reading from stream: " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Error reading from stream: " + e.getMessage(), e);
                }
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Error closing stream reader: " + e.getMessage(), e);
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("StreamLogger: " + id + " finished.");
                }

                NDC.pop();
                NDC.remove();
            }
        }
    }

    /**
     * Sends params as child elements of an XmlApiOperation element and returns the root element of
     * the reply. For example, {opcode=InitKeyrings} becomes
     * <XmlApiOperation><opcode>InitKeyrings</opcode></XmlApiOperation>. Returns null on an empty
     * reply, a parse error, a timeout or any failure in the native call. The caller's map is
     * emptied.
     */
    private static Element handleNativeRequest(final Map<String, String> params) {
        final Element request = DocumentHelper.createElement("XmlApiOperation");
        Element response = null;

        // The element order follows HashMap iteration order, which is not fixed.
        params.forEach((k,v) -> request.addElement(k).setText(v));

        // opcode is read before the map is cleared so a timeout can still be logged with it.
        final String action = params.get(OPCODE);
        params.clear();

        // Run the native call on a separate thread so that it can be timed out.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        try {

            // A new single-thread executor per call means a call that hangs past the timeout can't
            // hold up later requests.
            Future<String> future = executor.submit(new Callable<String>() {
                public String call() throws Exception {
                    return LinuxUtilitiesNative.handleRequest(XmlUtils.toString(request));
                }
            });

            // wait up to 35 seconds for the native response
            String responseStr = future.get(35, TimeUnit.SECONDS);

            // if not empty, convert string to element
            if (StringUtils.isNotEmpty(responseStr)) {
                response = XmlUtils.getRootElementFromXmlString(responseStr);
            }

        } catch (XmlUtils.XmlUtilsException e) {
            log.error("Jni XmlUtilsException " + Utils.printExceptionStack(e));
        } catch (TimeoutException e) {
            log.warn("Jni TimeoutException for action " + action);
        } catch (InterruptedException | ExecutionException e) {
            // If the library failed to load, the resulting UnsatisfiedLinkError reaches here
            // wrapped in an ExecutionException.
            log.warn("Jni InterruptedException or ExecutionException " + Utils.printExceptionStack(e));
        } catch (Throwable t) {
            log.error("Failed to get response with throwable " + t.getMessage());
        }

        // shutdownNow interrupts the worker if it is still running and does not wait for it to
        // end.
        executor.shutdownNow();
        return response;
    }

    /**
     * Only the synchronized init_keyrings reads or writes this flag, so the class lock guards it.
     */
    private static boolean isKeyringsInited = false;

    // init keyrings, only once
    public synchronized static boolean init_keyrings() {

        // The flag is set only on SUCCESS, so a failed or timed-out attempt is retried on the next
        // call.
        if (!isKeyringsInited) {
            Map<String, String> params = new HashMap<String, String>();

            params.put(OPCODE, "InitKeyrings");
            Element response = handleNativeRequest(params);

            params.clear();
            if (response == null) {
                log.error("Init keyrings failed: response is null");
                return false;
            }

            // Every native reply follows the same pattern. A SUCCESS root means success, an ERROR
            // root carries the message as its text, and any other root is logged whole.
            if ("SUCCESS".equals(response.getName())) {
                isKeyringsInited = true;
                return true;
            } else if ("ERROR".equals(response.getName())) {
                String value = response.getStringValue();
                log.error("Init keyrings failed: " + value);
            } else {
                log.error("Init keyrings failed: " + XmlUtils.toString(response));
            }

            return false;
        } else {
            return true;
        }
    }

    // add key to the keyrings
    public static boolean add_key(String keyType, String keyName, String keyValue) {

        if (StringUtils.isEmpty(keyType) || StringUtils.isEmpty(keyName) || StringUtils.isEmpty(keyValue)) {
            log.error("Add key to linux keyrings failed with empty keyType, keyName or keyValue.");
            return false;
        }

        Map<String, String> params = new HashMap<String, String>();

        params.put(OPCODE, "AddKeyToKeyrings");
        params.put("keytype", keyType);
        params.put("keyname", keyName);
        params.put("keyvalue", keyValue);

        Element response = handleNativeRequest(params);

        params.clear();
        if (response == null) {
            log.error("Add key to keyrings failed: response is null");
        } else if ("SUCCESS".equals(response.getName())) {
            return true;
        } else if ("ERROR".equals(response.getName())) {
            String value = response.getStringValue();
            log.error("Add key to keyrings failed: " + value);
        } else {
            log.error("Add key to keyrings failed: " + XmlUtils.toString(response));
        }

        return false;
    }

    // revoke key in the keyrings
    public static boolean keyctl_revoke(String keyType, String keyName) {

        if (StringUtils.isEmpty(keyType) || StringUtils.isEmpty(keyName)) {
            log.error("Add key to linux keyrings failed with empty keyType or keyName");
            return false;
        }

        Map<String, String> params = new HashMap<String, String>();

        params.put(OPCODE, "RevokeKeyToKeyrings");
        params.put("keytype", keyType);
        params.put("keyname", keyName);

        Element response = handleNativeRequest(params);

        params.clear();
        if (response == null) {
            log.error("Revoke key to keyrings failed: response is null");
        } else if ("SUCCESS".equals(response.getName())) {
            return true;
        } else if ("ERROR".equals(response.getName())) {
            String value = response.getStringValue();
            log.error("Revoke key to keyrings failed: " + value);
        } else {
            log.error("Revoke key to keyrings failed: " + XmlUtils.toString(response));
        }

        return false;
    }

    // set the permission of a key in the keyrings
    public static boolean keyctl_setperm(String keyType, String keyName, long mask) {

        if (StringUtils.isEmpty(keyType) || StringUtils.isEmpty(keyName)) {
            log.error("Set key permission to linux keyrings failed with empty keyType or keyName or mask");
            return false;
        }

        Map<String, String> params = new HashMap<String, String>();

        params.put(OPCODE, "SetKeyPermToKeyrings");
        params.put("keytype", keyType);
        params.put("keyname", keyName);
        // The mask is sent in decimal, so a mask of 31 is sent as "31".
        params.put("mask", String.valueOf(mask));

        Element response = handleNativeRequest(params);

        params.clear();
        if (response == null) {
            log.error("Set key permission to keyrings failed: response is null");
        } else if ("SUCCESS".equals(response.getName())) {
            return true;
        } else if ("ERROR".equals(response.getName())) {
            String value = response.getStringValue();
            log.error("Set key permission to keyrings failed: " + value);
        } else {
            log.error("Set key permission to keyrings failed: " + XmlUtils.toString(response));
        }

        return false;
    }

    public static boolean init_sss_idmap(String libpath) {

        if (StringUtils.isEmpty(libpath)) {
            log.error("Initialize libsss_nss_idmap failed: miss libsss_nss_idmap path");
            return false;
        }

        Map<String, String> params = new HashMap<String, String>();

        params.put(OPCODE, "InitSssIdmap");
        params.put("libpath", libpath);

        Element response = handleNativeRequest(params);

        params.clear();
        if (response == null) {
            log.error("Initialize libsss_nss_idmap failed: response is null");
        } else if ("SUCCESS".equals(response.getName())) {
            return true;
        } else if ("ERROR".equals(response.getName())) {
            String value = response.getStringValue();
            log.error("Initialize libsss_nss_idmap failed: " + value);
        } else {
            log.error("Initialize libsss_nss_idmap failed: " + XmlUtils.toString(response));
        }

        return false;
    }

    public static boolean uninit_sss_idmap() {
        Map<String, String> params = new HashMap<String, String>();

        params.put(OPCODE, "UninitSssIdmap");

        Element response = handleNativeRequest(params);

        params.clear();
        if (response == null) {
            log.error("Uninitialize libsss_nss_idmap failed: response is null");
        } else if ("SUCCESS".equals(response.getName())) {
            return true;
        } else if ("ERROR".equals(response.getName())) {
            String value = response.getStringValue();
            log.error("Uninitialize libsss_nss_idmap failed: " + value);
        } else {
            log.error("Uninitialize libsss_nss_idmap failed: " + XmlUtils.toString(response));
        }

        return false;
    }

    public static String sss_nss_getsidbyname(String username) {

        if (StringUtils.isEmpty(username)) {
            log.error("Execute sss_nss_getsidbyname failed: miss user name");
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();

        params.put(OPCODE, "SssNssGetSidByName");
        params.put("username", username);

        Element response = handleNativeRequest(params);

        params.clear();
        if (response == null) {
            log.error("Execute sss_nss_getsidbyname failed: response is null");
        } else if ("SUCCESS".equals(response.getName())) {
            // The returned value is the text of the SUCCESS element.
            return response.getStringValue();
        } else if ("ERROR".equals(response.getName())) {
            String value = response.getStringValue();
            log.error("Execute sss_nss_getsidbyname failed: " + value);
        } else {
            log.error("Execute sss_nss_getsidbyname failed: " + XmlUtils.toString(response));
        }

        return null;
    }

    /**
     * Query user uid by user name
     * @param userName the user name
     * @return null if one or more errors occur
     *         user uid if success
     */
    public static String GetUserUid(String userName) {
        if (StringUtils.isEmpty(userName)) {
            log.error("GetUserUid failed with empty username");
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put(OPCODE, "GetUserSid");
        params.put("username", userName);

        Element response = handleNativeRequest(params);

        if (response == null) {
            log.error("GetUserUid failed: response is null");
        } else if ("SUCCESS".equals(response.getName())) {
            return response.getStringValue();
        } else if ("ERROR".equals(response.getName())) {
            log.error("GetUserUid failed " + response.getStringValue());
        } else {
            log.error("GetUserUid failed: " + XmlUtils.toString(response));
        }

        return null;
    }

    /**
     * Whether a TCP socket of this machine listens on the port, as the kernel lists
     * them in /proc/net/tcp and /proc/net/tcp6 (state 0A is LISTEN).
     * @param port the port number
     * @return true if the port is listening
     */
    public static boolean getBlastServerListenStatus(String port) {
        // The port is parsed as decimal and matched as four-digit uppercase hex, the way the
        // kernel prints it: "22443" becomes "57AB". A non-numeric port throws
        // NumberFormatException, and ports above 65535 give five digits and never match.
        String portHex = String.format("%04X", Integer.parseInt(port));
        for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            try {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    // A row looks like "0: 00000000:57AB 00000000:0000 0A ...", where field 1 is
                    // local address:port and field 3 is the state. The header row has "st" in
                    // field 3, so it never matches.
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length > 3 && fields[1].endsWith(":" + portHex) && "0A".equals(fields[3])) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // If one table can't be read, for example tcp6 on a host without IPv6, it is
                // skipped and the other table is still checked.
                log.debug("Failed to read " + table + ": " + e.getMessage());
            }
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        org.apache.log4j.BasicConfigurator.configure();

        log.info("Running script");

        // The script runs on a separate thread, so "Finished" can be logged before it ends.
        // args[0] must be given.
        LinuxUtilities.runScript(args[0], "test");
        log.info("Finished");
    }
}

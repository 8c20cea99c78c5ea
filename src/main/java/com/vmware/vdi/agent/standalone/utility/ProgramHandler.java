/*
 * Keeps one external program running as a child process and restarts it until it is reported
 * available. start launches it through startProcess with retries. When a shared Timer and a
 * positive timeout are set, it also arms a LaunchTimer. If setAvailable(false) or
 * onLaunchTimerTimeout runs while the program is not available, a RestartProcessThread locks this
 * same monitor, stops the process with a 30-second wait and starts it again. The public methods
 * are synchronized on the instance, and process, timer and isAvailable are the state they share
 * with that thread.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class ProgramHandler implements LaunchTimer.LaunchTimerOwner {
    private static Logger log = Logger.getLogger(ProgramHandler.class);

    /**
     * Read by RestartProcessThread under this object's monitor; a restart happens only while it is
     * false and a process exists.
     */
    protected boolean isAvailable = false;

    private String  name;
    private List<String>  params;
    private long    timeoutSec = 0;
    /**
     * Null whenever no launch timer is pending; startTimer creates one only in that state, so at
     * most one exists.
     */
    private LaunchTimer timer = null;
    private Timer sharedTimer = null;
    /**
     * Built on the first attempt and reused for every restart, so the command and redirection are
     * fixed from then on.
     */
    private ProcessBuilder processBuilder = null;
    /*
     * Not private, because RestartProcessThread checks and restarts the process
     */
    protected Process process = null;
    private Boolean suppressOutput = null;


    public ProgramHandler(String name, List<String>  params, Boolean suppressOutput){
        this.name = name;
        this.params = params;
        this.suppressOutput = suppressOutput;
    }

    private void startTimer() {
        try {
            if (sharedTimer!= null && timeoutSec > 0 && timer == null) {
                log.debug("Start process timer for " + name);
                timer = new LaunchTimer(name, this, sharedTimer,
                                        timeoutSec);
            }
        } catch (Exception e) {
            log.error("Failed to start launch timer for program " + name +
                     ", error: " + e.getMessage());
        }
    }

    private void stopTimer() {
        try {
            if (timer != null) {
                log.debug("Stop process timer for " + name);
                timer.cancelTimer();
                timer = null;
            }
        } catch (Exception e) {
            log.error("Failed to stop launch timer for program " + name +
                     ", error: " + e.getMessage());
        }
    }

    /**
     * If the process is still alive after timeSec seconds, it is destroyed forcibly with no
     * further wait. An interrupt starts the full wait over, so the call can last longer than
     * timeSec.
     */
    private void waitProcess(long timeSec) {
        boolean waiting = true;
        if (process != null && process.isAlive()) {
            if (log.isDebugEnabled()) {
                log.debug("waiting for process to terminate: " + procInfo());
            }
            while (waiting) {
                try {
                    if (!process.waitFor(timeSec,
                                         TimeUnit.SECONDS)) {
                        // if the process is still alive after the specified timeout,
                        // this thread forcefully terminate the process
                        if (log.isDebugEnabled()) {
                            log.debug("Terminate process forcefully: " + procInfo());
                        }
                        process.destroyForcibly();
                    }
                    waiting = false;
                }catch (InterruptedException e) {
                    // be patience and continue waiting until the process terminates
                    if (log.isDebugEnabled()) {
                        log.debug("interrupted while waiting for process to terminate, " +
                                  "program: " + procInfo());
                    }
                }catch (Exception e) {
                    log.error("Failed wait for process " + procInfo() + ", error: " + e.getMessage());
                    waiting = false;
                }
            }
            if (log.isDebugEnabled() ) {
                log.debug("process terminated: " + procInfo());
            }
        }
    }

    /**
     * The finally block clears process even when stopping fails, so the next startProcess is not
     * refused as already running; with timeSec of zero or less it returns right after the destroy
     * request.
     */
    protected void stopProcess(long timeSec) {
        if (process == null) {
            return;
        }
        try {
            if (process.isAlive()) {
                log.debug("Stopping process " + procInfo());
                process.destroy();
                if (timeSec > 0) {
                    waitProcess(timeSec);
                }
            }
        } catch (Throwable t) {
            log.error("Failed to stop process " + name + ", error: " + t.getMessage());
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Finished to stop process: " + procInfo());
            }
            process = null;
        }
    }

    /**
     * The timer is armed before spawning and cancelled if spawning throws, so a failed attempt
     * leaves no timer behind.
     */
    protected boolean startProcess() {
        if (params == null || params.isEmpty() ) {
            log.error("No parameters specified for " + name );
            return false;
        }

        if (process != null) {
            log.info("The program " + name + " is already in running");
            return false;
        }

        startTimer();
        try {
            if (processBuilder == null) {
                processBuilder = new ProcessBuilder(params);
                if (suppressOutput) {
                    processBuilder.redirectErrorStream(true).redirectOutput(new File("/dev/null"));
                }
            }
            process = processBuilder.start();
            return true;
        } catch (Exception e) {
            log.error("Failed to start process " + name + ", error: " + e.getMessage());
            stopTimer();
            return false;
        }
    }

    /**
     * sharedTimer and timeoutSec are stored before the first attempt because startTimer reads
     * them. With retry 2 and every attempt failing, there are three attempts and two one-second
     * sleeps. An interrupt during a sleep restores the interrupt flag and stops retrying.
     */
    public synchronized void start(Timer sharedTimer, long timeoutSec, int retry) {
        if (process != null) {
            log.info("The program " + name + " is already in running");
            return;
        }

        log.info("Start the program " + name + ", timeout: " + timeoutSec +
                 ", retry: " + retry);
        this.sharedTimer = sharedTimer;
        this.timeoutSec = timeoutSec;

        /*
         * start process, retrying once a second on failure
         */
        if (!startProcess()) {
            while (retry-- > 0) {
                if (startProcess()) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Process started: " + procInfo());
        }
    }

    /**
     * A RestartProcessThread that gets the monitor after this returns finds process null and does
     * nothing.
     */
    public synchronized void stop(long timeSec) {
        // make sure no restarted of the process after stop
        isAvailable = false;
        stopTimer();
        stopProcess(timeSec);
    }

    /**
     * Ignored when no process is running. Either value cancels the launch timer; false also starts
     * a RestartProcessThread, which cannot restart anything until this call returns.
     */
    public synchronized void setAvailable(boolean available) {
        if (process == null) {
            return;
        }

        isAvailable = available;
        stopTimer();
        if (!isAvailable) {
            // Restart the process
            RestartProcessThread runThread = new RestartProcessThread(this);
            runThread.start();
        }
    }

    /**
     * Clearing timer lets the restart's startProcess arm a new one, so each timeout while
     * unavailable brings another restart.
     */
    @Override
    public synchronized void onLaunchTimerTimeout() {
        timer = null;
        if (process == null) {
            return;
        }

        if (!isAvailable) {
            // Restart the process
            RestartProcessThread runThread = new RestartProcessThread(this);
            runThread.start();
        }
    }

    /**
     * Appends the exit code only once the process has exited, since exitValue throws while it is
     * still running.
     */
    private String procInfo() {
        StringBuilder infoSb = new StringBuilder(name);
        if (params != null) {
            infoSb.append(", cmd: ");
            infoSb.append(Arrays.toString(params.toArray()));
        }
        if (process != null) {
            infoSb.append(", pid: ");
            infoSb.append(process.pid());
            if (!process.isAlive()) {
                infoSb.append(", exit(");
                infoSb.append(process.exitValue());
                infoSb.append(").");
            }
        }
        return infoSb.toString();
    }
}

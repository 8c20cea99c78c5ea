/*
 * Tracks whether the greeter is ready from a status file and reports changes. start reads the file
 * once to set the initial flag, then a FileMonitor calls run when the file changes. Content
 * beginning with "start" sets the flag and calls greeterStatusStart. Content beginning with "stop"
 * clears it and calls greeterStatusStop, and anything else is ignored. Other threads can poll
 * readiness through the volatile flag.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.nio.file.Path;
import java.nio.file.Paths;

public class GreeterStatusHandler implements Runnable {
  private static Logger log = Logger.getLogger(GreeterStatusHandler.class);
  private volatile boolean running = false;
  private volatile boolean isGreeterReady = false;
  private GreeterStatusChangeHandler greeterStatusChangeHandler;
  private FileMonitor fileMonitor;
  private Path greeterStatusPath;

  private static String GREETER_STATUS_DIRECTORY = "/var/vmware/greeter/";

  private static String GREETER_STATUS_FILE = "greeter_status";

  public interface GreeterStatusChangeHandler {
    public void greeterStatusStart();

    public void greeterStatusStop();
  }

  public synchronized void start(GreeterStatusChangeHandler handler) {
    if (running) {
      throw new RuntimeException("Greeter Status Handler is already running");
    }

    running = true;
    greeterStatusChangeHandler = handler;
    greeterStatusPath = Paths.get(GREETER_STATUS_DIRECTORY, GREETER_STATUS_FILE);
    // The path must be set before this call, since isGreeterReady reads the file from it.
    isGreeterReady = isGreeterReady();
    log.info("Start monitor greeter status file " + greeterStatusPath.toString());
    fileMonitor = new FileMonitor();
    fileMonitor.start(greeterStatusPath, this, false);
  }

  public synchronized void stop() {
    running = false;
    fileMonitor.stop();
  }

  /**
   * Reads the file only while the flag is false; once ready, the flag stays true until run sees
   * "stop". A read error leaves the flag unchanged and prints the stack trace.
   */
  public boolean isGreeterReady() {
    if (!isGreeterReady) {
      try {
        String content = Utils.readTextFile(greeterStatusPath, 1024L);
        log.debug("Greeter status content: " + content);
        
        if (content != null && content.trim().startsWith("start")) {
          isGreeterReady = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    log.debug("Greeter status is " + (isGreeterReady ? "ready." : "not ready."));
    
    return isGreeterReady;
  }
  
  @Override
  public void run() {
    try {
      String content = Utils.readTextFile(greeterStatusPath, 1024L);
      
      log.debug("Greeter status content: " + content);

      content = content.trim();
      // Only the trimmed prefix is checked, so " start\n" and "started" both count as start.
      if (content.startsWith("start")) {
        log.debug("Greeter starts now");
        isGreeterReady = true;
        greeterStatusChangeHandler.greeterStatusStart();
      } else if (content.startsWith("stop")) {
        log.debug("Greeter stops now");
        isGreeterReady = false;
        greeterStatusChangeHandler.greeterStatusStop();
      }
    } catch (Exception e) {
      log.error("Error watching log event file:" + e.getMessage());
    }
  }

}

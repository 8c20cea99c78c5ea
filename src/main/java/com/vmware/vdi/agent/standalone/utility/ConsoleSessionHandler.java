/*
 * Watches a fixed login event file and turns its contents into login and logout callbacks. start
 * creates a FileMonitor on the file with this object as the runnable, and each run reads, trims
 * and dispatches the text. Text starting with "logout:" is split at its last space into domain and
 * user. Any other text is split at its first space, domain first.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ConsoleSessionHandler implements Runnable {
   private static Logger log = Logger.getLogger(ConsoleSessionHandler.class);
   private volatile boolean running = false;
   private ConsoleUserEventHandler userEventHandler;
   private FileMonitor fileMonitor;
   private Path userEventPath;
   
   private static String USER_LOG_EVENT_DIRECTORY = "/var/vmware/viewagent/";
   
   private static String USER_LOG_EVENT_FILE = "logEvent";

   public interface ConsoleUserEventHandler {
      public void consoleUserLoggedIn(String userName, String domainName);
      public void consoleUserLoggedOut(String userName, String domainName);
   }
   
   /**
    * Call start before stop, since the monitor that stop uses is created only here.
    */
   public synchronized void start(ConsoleUserEventHandler eventHandler) {
      if(running) {
         throw new RuntimeException("Console session handler is already running");
      }
      
      running = true;
      userEventHandler = eventHandler;
      userEventPath = Paths.get(USER_LOG_EVENT_DIRECTORY, USER_LOG_EVENT_FILE);
      log.info("Start monitor the file " + userEventPath.toString());
      fileMonitor = new FileMonitor();
      fileMonitor.start(userEventPath, this, false);
   }

   public synchronized void stop() {
      running = false;
      fileMonitor.stop();
   }

   @Override
   public void run() {
      try {
         String content = Utils.readTextFile(userEventPath, 1024L);
         log.debug(content);
         
         content = content.trim();
         if (content.isEmpty()) {
            if(log.isDebugEnabled()) {
               log.debug("The file " + USER_LOG_EVENT_FILE + " is empty");
            }
            return;
         }
         if (content.startsWith("logout:")) {
            String domainName = "";
            String userName = "";
            // Example: "logout: CORP alice" gives domain "CORP" and user "alice", because
            // substring(8) skips the eight characters of "logout: ". With no space at all, both
            // names stay empty and the logout callback still fires.
            int index = content.lastIndexOf(" ");
            if (index != -1) {
               domainName = content.substring(8, index);// content start with "logout: "
               userName = content.substring(index + 1);
            }
            userEventHandler.consoleUserLoggedOut(userName, domainName);
         } else {
            // Login text is "domain user": "CORP alice bob" splits at the first space into domain
            // "CORP" and user "alice bob". Text with no space is logged and ignored.
            int index = content.indexOf(" ");
            if (index != -1) {
               String domainName = content.substring(0, index);
               String userName = content.substring(index + 1);
               userEventHandler.consoleUserLoggedIn(userName, domainName);
               return;
            } else {
               log.error("Invalid domain name and user name: " + content);
            }
         }
      } catch (Exception e) {
         // Any read or parsing failure is only logged, and no callback fires for that change.
         log.error("Error watching log event file:" + e.getMessage());
      }
   }
}

/*
 * Watches one file for modification on a background thread and runs a caller-supplied action each
 * time it changes. start records the path and action, sets the running flag and launches a thread
 * that executes run. run registers the file's parent directory with a WatchService and filters
 * modify events by file name until stop clears the flag and interrupts the thread. The flag is
 * volatile because caller threads write it while the monitor thread reads it. start throws while
 * the flag is still set.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class FileMonitor implements Runnable {
   
   private static Logger log = Logger.getLogger(FileMonitor.class);
   
   private Thread monitorThread = null;
   private volatile boolean running = false;
   
   private Runnable fileChangedActions = null;
   private Path pathToFile = null;
   
   /**
    * When fileMustExist is false the path is not checked, so a file that appears later can still
    * be watched, as long as its parent directory exists when run registers it.
    */
   public synchronized void start(Path pathToFile, Runnable fileChangedActions,
         boolean fileMustExist) {
      
      if (running) {
         throw new RuntimeException("FileMonitor is already running for file: " + this.pathToFile);
      }
      
      if (pathToFile == null || fileChangedActions == null) {
         throw new IllegalArgumentException(
               "Some parameters are null: pathToFile is null? "+(pathToFile==null) + " fileChangedActions is null? " + (fileChangedActions==null) );
      }
      
      // Ensure that the file exists
      if (fileMustExist) {
         if (!pathToFile.toFile().exists()) {
            log.error("File does not exist: " + pathToFile.toString());
            throw new IllegalStateException("File does not exist: " + pathToFile.toString());
         }
      
         if (pathToFile.toFile().isDirectory()) {
            log.error("Path is a directory, not a file: " + pathToFile.toString());
            throw new IllegalStateException("Path is a directory, not a file: "
                  + pathToFile.toString());
         }
      }
      
      this.pathToFile = pathToFile;
      this.fileChangedActions = fileChangedActions;
      this.running = true;
      
      this.monitorThread = new Thread(this, "FileMonitor for " + pathToFile);
      this.monitorThread.start();
      
   }
   
   /**
    * The flag is cleared before the interrupt because the interrupt only wakes the blocking take.
    * The loop then ends because running is false; an interrupt alone would just restart the wait.
    */
   public synchronized void stop() {
      running = false;
      if (monitorThread != null) {
         monitorThread.interrupt();
      }
   }
   
   @Override
   public void run() {
      
      // Path.register accepts only directories, so the parent directory is watched and events are
      // matched against the bare file name.
      Path file = this.pathToFile.getFileName();
      Path dir = this.pathToFile.getParent();
      
      if (dir == null) {
         log.error("Failed to get parent directory for file:" + this.pathToFile);
         return;
      }
      
      log.info("Watching file " + file.toString() + " in directory " + dir.toString());
      
      WatchService watcher = null;
      WatchKey watchKey = null;
      try {
         watcher = FileSystems.getDefault().newWatchService();
      } catch (IOException e) {
         log.error("Failed to create watcher", e);
         return;
      }
      
      try {
         watchKey = dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);
      } catch (IOException e) {
         log.error("Failed to create watch key", e);
         running = false;
         try {
            watcher.close();
         } catch (IOException ce) {
            log.error("Failed to close watcher", ce);
         }
         return;
      }
      
      while (running) {
         
         try {
            
            WatchKey wk = watcher.take(); // blocks until there are
            // changes
            for (WatchEvent<?> event : wk.pollEvents()) {
               
               if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                  if (log.isDebugEnabled()) {
                     log.debug("Overflow event");
                  }
                  continue;
               }
               
               // The event context is the entry's name relative to the watched directory, so
               // endsWith compares it with the file name. Changes to other files in the same
               // directory are ignored.
               Path changed = (Path) event.context();
               if (changed.endsWith(file)) {
                  if (log.isDebugEnabled()) {
                     log.debug(file.toString() + " has changed");
                  }
                  if (fileChangedActions != null) {
                     // The action runs on the monitor thread, so a slow action delays later
                     // events. It may call stop itself, as main does.
                     fileChangedActions.run();
                  }
               }
               
            }
            
            // The key must be reset before it delivers further events. reset returns false once
            // the key is no longer valid, and monitoring then ends.
            boolean valid = wk.reset();
            if (!valid) {
               log.debug("Key has been unregistered, file monitoring stopping");
               break;
            }
            
         } catch (InterruptedException e) {
            log.debug("Interrupted while watching file");
         } catch (Throwable t) {
            log.error("Error while monitoring file:" + t.getMessage());
            if (log.isDebugEnabled()) {
               log.debug("Error while monitoring file:" + t.getMessage(), t);
            }
         }
         
      }
      
      watchKey.cancel();
      
      try {
         watcher.close();
      } catch (IOException e) {
         log.error("Failed to close watcher", e);
      }
      
   }
   
   /**
    * Command-line check: monitors the given file, prints a message on its first change and then
    * stops.
    */
   public static void main(String[] args) {
      
      if (args.length != 1) {
         log.error("File to monitor must be entered on command line");
         System.err.println("FileMonitor <filepath>");
         return;
      }
      
      Path path = Paths.get(args[0]);
      Path file = path.getFileName();
      Path dir = path.getParent();
      System.out.println("file: " + file.toString());
      System.out.println("dir: " + dir);
      System.out.println("Monitoring file: " + path.toString());
      final FileMonitor fm = new FileMonitor();
      fm.start(path, new Runnable() {
         @Override
         public void run() {
            System.out.println("File has changed");
            fm.stop();
         }
      }, true);
      
   }
   
}

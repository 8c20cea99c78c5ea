/*
 * Loads a native help desk library once, when the class initializes, and exposes its single
 * string-in, string-out request entry point.
 */
package com.vmware.vdi.agent.standalone.utility;

import com.vmware.vdi.logger.Logger;

public class HelpDeskNative {
   
   private static Logger log = Logger.getLogger(HelpDeskNative.class);
   private static final String HELP_DESK_LIBRARY_FILE = "/usr/lib/vmware/viewagent/helpdesk/libhelpdesk.so";
   
   static {
      try {
         // Load the help desk library from its absolute path
         System.load(HELP_DESK_LIBRARY_FILE);
         log.info("Succeed to load helpdesk library");
      } catch (Throwable t) {
         log.warn("Failed to load helpdesk library due to " + t.getMessage());
      }
   }
   
   public static native String forwardAndHandleRequest(String request);
   
}

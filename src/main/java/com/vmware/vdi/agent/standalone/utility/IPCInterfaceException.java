/*
 * Checked IOException subtype raised for IPC interface failures.
 */
package com.vmware.vdi.agent.standalone.utility;

import java.io.IOException;

public class IPCInterfaceException extends IOException {

   private static final long serialVersionUID = 1L;
      
   public IPCInterfaceException() { 
      super();
   }
   
   public IPCInterfaceException(String message) {
      super(message);
   }
   
   /**
    * Calling super() and then initCause leaves the message null, unlike IOException(Throwable),
    * which copies the cause's text into the message.
    */
   public IPCInterfaceException(Throwable cause) {
      super();
      initCause(cause);
   }
   
   public IPCInterfaceException(String message, Throwable cause) {
      super(message);
      initCause(cause);
   }
}

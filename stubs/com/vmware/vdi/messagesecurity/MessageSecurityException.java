// Stand-in for the maker's message security library: a key or message security operation failed.
package com.vmware.vdi.messagesecurity;

public class MessageSecurityException extends Exception {
   private static final long serialVersionUID = 1L;

   public MessageSecurityException(String message, Throwable cause) {
      super(message, cause);
   }
}

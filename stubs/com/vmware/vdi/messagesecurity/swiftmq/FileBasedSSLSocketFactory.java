// Stand-in for the maker's message security library: the broker connection's socket settings.
package com.vmware.vdi.messagesecurity.swiftmq;

public class FileBasedSSLSocketFactory {
   private static volatile int socketTimeout;

   /* The read timeout, in seconds, of the sockets to the broker. */
   public static void setSocketTimeout(int seconds) {
      socketTimeout = seconds;
   }
}

// Stand-in for the maker's logging library: the nested diagnostic context, on log4j2's ThreadContext stack.
package com.vmware.vdi.logger;

import org.apache.logging.log4j.ThreadContext;

public class NDC {
   public static void push(String context) {
      ThreadContext.push(context);
   }

   public static String pop() {
      return ThreadContext.pop();
   }

   public static void remove() {
      ThreadContext.clearStack();
   }
}

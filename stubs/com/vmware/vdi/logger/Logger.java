// Stand-in for the maker's logging library (com.vmware.vdi.logger): hands on to log4j2.
package com.vmware.vdi.logger;

import org.apache.logging.log4j.LogManager;

public class Logger {
   private final org.apache.logging.log4j.Logger logger;

   private Logger(org.apache.logging.log4j.Logger logger) {
      this.logger = logger;
   }

   public static Logger getLogger(Class<?> clazz) {
      return new Logger(LogManager.getLogger(clazz));
   }

   public boolean isTraceEnabled() {
      return logger.isTraceEnabled();
   }

   public boolean isDebugEnabled() {
      return logger.isDebugEnabled();
   }

   public void trace(String message) {
      logger.trace(message);
   }

   public void trace(String message, Object... params) {
      logger.trace(message, params);
   }

   public void debug(String message) {
      logger.debug(message);
   }

   public void debug(String message, Throwable t) {
      logger.debug(message, t);
   }

   public void debug(String message, Object... params) {
      logger.debug(message, params);
   }

   public void info(String message) {
      logger.info(message);
   }

   public void info(String message, Object... params) {
      logger.info(message, params);
   }

   public void warn(String message) {
      logger.warn(message);
   }

   public void warn(String message, Throwable t) {
      logger.warn(message, t);
   }

   public void warn(String message, Object... params) {
      logger.warn(message, params);
   }

   public void error(String message) {
      logger.error(message);
   }

   public void error(String message, Throwable t) {
      logger.error(message, t);
   }

   public void error(String message, Object... params) {
      logger.error(message, params);
   }
}

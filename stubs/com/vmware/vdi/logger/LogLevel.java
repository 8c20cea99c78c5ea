// Stand-in for the maker's logging library: the log levels its configuration takes.
package com.vmware.vdi.logger;

public enum LogLevel {
   TRACE, DEBUG, INFO, WARN, ERROR
}

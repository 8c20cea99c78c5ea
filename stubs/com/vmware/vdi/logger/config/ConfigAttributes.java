// Stand-in for the maker's logging library: the settings LoggerConfigMgr takes.
package com.vmware.vdi.logger.config;

public enum ConfigAttributes {
   LOGGER_LEVEL, CONVERSION_PATTERN, LOG_FILE_NAME, APPEND_TO_FILE
}

// Stand-in for the maker's logging library: where LoggerConfigMgr sends the log.
package com.vmware.vdi.logger.config;

public enum ConfigType {
   FILE
}

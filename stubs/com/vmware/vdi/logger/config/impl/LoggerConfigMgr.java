// Stand-in for the maker's logging library: configures log4j2 with a file appender from the settings given.
package com.vmware.vdi.logger.config.impl;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

import com.vmware.vdi.logger.config.ConfigAttributes;
import com.vmware.vdi.logger.config.ConfigType;

public class LoggerConfigMgr {
   public static void configure(ConfigType type, Map<ConfigAttributes, String> properties) {
      ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
      builder.add(builder.newAppender("file", "File")
            .addAttribute("fileName", properties.get(ConfigAttributes.LOG_FILE_NAME))
            .addAttribute("append", properties.getOrDefault(ConfigAttributes.APPEND_TO_FILE, "true"))
            .add(builder.newLayout("PatternLayout")
                  .addAttribute("pattern", properties.get(ConfigAttributes.CONVERSION_PATTERN))));
      Level level = Level.toLevel(properties.get(ConfigAttributes.LOGGER_LEVEL), Level.INFO);
      builder.add(builder.newRootLogger(level).add(builder.newAppenderRef("file")));
      Configurator.reconfigure(builder.build());
   }
}

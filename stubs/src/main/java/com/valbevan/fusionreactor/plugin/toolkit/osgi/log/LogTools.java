// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.toolkit.osgi.log;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

import java.util.logging.Level;

public final class LogTools {
  private LogTools() {
  }

  /** A logger that puts the prefix before each message it hands to the given one. */
  public static IFusionLoggerService prefix(final String prefix, final IFusionLoggerService logger) {
    return new IFusionLoggerService() {
      @Override
      public void log(String category, Level level, String message) {
        logger.log(category, level, prefix + ": " + message);
      }

      @Override
      public void log(String category, Level level, String message, Throwable thrown) {
        logger.log(category, level, prefix + ": " + message, thrown);
      }
    };
  }
}

// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.capi.log;

import java.util.logging.Level;

public interface IFusionLoggerService {
  void log(String category, Level level, String message);

  void log(String category, Level level, String message, Throwable thrown);
}

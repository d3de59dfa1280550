// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.config;

public final class Validation {
  private Validation() {
  }

  /** Thrown by {@link com.valbevan.fusionreactor.config.osgi.IConfiguration#applyChanges} when it refuses a value. */
  public static class ConfigurationInvalidException extends Exception {
    public ConfigurationInvalidException(String message) {
      super(message);
    }
  }
}

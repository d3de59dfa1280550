// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.config;

public final class Validation {
  private Validation() {
  }

  public static class ConfigurationInvalidException extends Exception {
    public ConfigurationInvalidException(String message) {
      super(message);
    }
  }
}

// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

import java.util.Map;

public interface IConfiguration {
  /** @return the value, or null when the key is not set */
  String getStringValue(String key);

  /** @return the value, or 0 when the key is not set */
  int getIntValue(String key);

  /** @return the value, or false when the key is not set */
  boolean getBooleanValue(String key);

  /** @return the plain text of a value stored with {@link com.valbevan.fusionreactor.toolkit.encrypt.Des#enc} */
  String getEncodedValue(String key);

  /**
   * Stores the changes, keyed as form ids (fim__ldap__host for fim.ldap.host); a value of __DELETE__ removes the key.
   */
  void applyChanges(Map<String, String> changes) throws ConfigurationInvalidException;
}

// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.security;

public interface IUser {
  String getUserName();

  boolean isDisabled();

  Role getRole();
}

// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.security;

public enum Role {
  Administrator("Administrator"), InstanceAdministrator("Manager"), Observer("Observer");

  private final String friendlyName;

  Role(String friendlyName) {
    this.friendlyName = friendlyName;
  }

  public String getFriendlyName() {
    return friendlyName;
  }
}

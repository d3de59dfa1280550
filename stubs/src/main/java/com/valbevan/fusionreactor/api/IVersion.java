// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.api;

public interface IVersion {
  String getVersion();

  String getBuildString();
}

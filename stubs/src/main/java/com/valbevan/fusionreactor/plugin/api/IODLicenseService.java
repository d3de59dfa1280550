// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.api;

/** The host's licence service. The plug-in calls none of its members, so this stand-in has none and grants nothing. */
public interface IODLicenseService {
}

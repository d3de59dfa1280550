// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.security;

/** The host's user, taken where the plug-in API's user is. */
public interface IUser extends com.valbevan.fusionreactor.plugin.security.IUser {
}

// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.security;

import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;

public interface IUserManager {
  /** @return true while the administrator has no password */
  boolean isAdminDisabled();

  void updateUserPassword(String userName, String oldPassword, String password);

  IUser getUserForRole(Role role);

  String getCookieName();

  /** @return a new token, which the auth cookie carries, for the user */
  String generateAuthenticationCookie(IUser user);
}

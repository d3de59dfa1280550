// Part of the stand-in for the host: one host user for each role, its password in the settings.
package com.valbevan.fusionreactor.host;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.fim.api.FIMUtil;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.security.IUserManager;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Users implements IUserManager {
  private static final String[] NAMES = {"admin", "manager", "observer"};

  private final Settings settings;
  private final SecureRandom random = new SecureRandom();
  /** The role of the host user that each auth cookie's token logged in. */
  private final Map<String, Role> sessions = new ConcurrentHashMap<>();

  public Users(Settings settings) {
    this.settings = settings;
  }

  /** A user without a password is disabled. */
  private class User implements com.valbevan.fusionreactor.security.IUser {
    private final Role role;

    User(Role role) {
      this.role = role;
    }

    @Override
    public String getUserName() {
      return NAMES[role.ordinal()];
    }

    @Override
    public boolean isDisabled() {
      String password = password(getUserName());
      return password == null || password.isEmpty();
    }

    @Override
    public Role getRole() {
      return role;
    }
  }

  private String password(String userName) {
    return settings.getStringValue("user." + userName + ".password");
  }

  @Override
  public boolean isAdminDisabled() {
    return getUserForRole(Role.Administrator).isDisabled();
  }

  @Override
  public void updateUserPassword(String userName, String oldPassword, String password) {
    String current = password(userName);
    if (current != null && !current.isEmpty() && !current.equals(oldPassword)) {
      throw new IllegalArgumentException("The old password of " + userName + " does not match.");
    }
    try {
      settings.applyChanges(Collections.singletonMap("user." + userName + ".password", password));
    } catch (ConfigurationInvalidException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  @Override
  public IUser getUserForRole(Role role) {
    return new User(role);
  }

  @Override
  public String getCookieName() {
    return FIMUtil.getCookieName(settings);
  }

  @Override
  public String generateAuthenticationCookie(IUser user) {
    String token = new BigInteger(130, random).toString(32);
    sessions.put(token, user.getRole());
    return token;
  }

  /** @return the user whose auth cookie the request carries, else null */
  public com.valbevan.fusionreactor.security.IUser userFor(String cookieHeader) {
    if (cookieHeader == null) return null;
    for (String cookie : cookieHeader.split(";")) {
      String[] pair = cookie.trim().split("=", 2);
      if (pair.length == 2 && pair[0].equals(getCookieName()) && sessions.containsKey(pair[1])) {
        return new User(sessions.get(pair[1]));
      }
    }
    return null;
  }
}

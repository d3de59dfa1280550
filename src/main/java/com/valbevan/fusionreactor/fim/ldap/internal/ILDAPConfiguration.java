/*
 * Read-only view of the LDAP login settings: a primary and a fallback server, each with host,
 * port, SSL flag, bind credentials and search base, plus per-role filters and login-page texts,
 * which reload refreshes.
 */
package com.valbevan.fusionreactor.fim.ldap.internal;

import com.valbevan.fusionreactor.plugin.security.Role;

import java.util.Map;

public interface ILDAPConfiguration {

  String getServerHost();

  int getServerPort();

  boolean getSsl();

  String getBindDn();

  String getBindPassword();

  String getServerHostFallback();

  int getServerPortFallback();

  boolean getSslFallback();

  String getBindDnFallback();

  String getBindPasswordFallback();

  String getSearchBaseDnFallback();

  String getSearchBaseDn();

  Map<Role, String> getRoleMapping();

  String getLoginInstruction();

  String getLoginHelp();

  String getUsernameLabel();

  String getPasswordLabel();

  void reload();

}

/*
 * Holds the LDAP login settings in memory for other components, copying each value from the shared
 * configuration service under its fim.ldap key. The component framework binds the configuration
 * and logger services, then calls activate, which builds the prefixed logger and runs load; reload
 * repeats load after settings change. Getters only return fields, so they show whatever the last
 * load read. The role mapping is built afresh on each load and swapped in as one reference.
 */
package com.valbevan.fusionreactor.fim.ldap.internal;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * This component provides access to the current configuration details for
 * the LDAP FIM module.
 */
@Component (immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class LDAPConfiguration implements ILDAPConfiguration {
  // The 389 and false initializers only hold until load, which assigns every primary and fallback
  // server field from the configuration.
  private String host;
  private int port = 389;
  private boolean ssl = false;
  private String bindDn;
  private String bindPassword;
  private String searchBaseDn;

  // Fallback server settings, read by load from the same keys with a .fallback suffix, e.g.
  // fim.ldap.host.fallback.
  private String hostFallback;
  private int portFallback = 389;
  private boolean sslFallback = false;
  private String bindDnFallback;
  private String bindPasswordFallback;
  private String searchBaseDnFallback;

  // Replaced as a whole on each load rather than changed in place; volatile lets a thread calling
  // getRoleMapping see the newest map without locking.
  private volatile Map<Role, String> roleMapping = new LinkedHashMap<>();
  private boolean active;
  private String loginInstruction;
  private String loginHelp;
  private String usernameLabel;
  private String passwordLabel;

  // Mandatory unary reference, so the component framework activates this component only after one
  // configuration service is bound.
  @Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  private static final String PREFIX = "identity";
  @Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IFusionLoggerService rawLogger;
  // Wraps rawLogger with LOG_PREFIX; set in activate and used by load and reload, so neither may
  // run before activate.
  private IFusionLoggerService logger;
  public static final String LOG_PREFIX = "LdapFIM:Configuration";

  private ComponentContext context;

  // The logger must exist before load, because load logs its first message through it.
  protected void activate(ComponentContext context) {
    this.context = context;
    this.logger = LogTools.prefix(LOG_PREFIX, rawLogger);

    load();
  }

  // Reads every setting in one pass; both bind passwords come through getEncodedValue while the
  // other text values use getStringValue.
  public void load() {
    logger.log(PREFIX, Level.INFO, "Loading live configuration.");

    loginHelp = configuration.getStringValue("fim.ldap.loginhelp");
    loginInstruction = configuration.getStringValue("fim.ldap.logininstruction");
    usernameLabel = configuration.getStringValue("fim.ldap.usernamelabel");
    passwordLabel = configuration.getStringValue("fim.ldap.passwordlabel");

    host = configuration.getStringValue("fim.ldap.host");
    port = configuration.getIntValue("fim.ldap.port");
    ssl = configuration.getBooleanValue("fim.ldap.ssl");
    bindDn = configuration.getStringValue("fim.ldap.bind.dn");
    bindPassword = configuration.getEncodedValue("fim.ldap.bind.password");
    searchBaseDn = configuration.getStringValue("fim.ldap.searchbase.dn");

    hostFallback = configuration.getStringValue("fim.ldap.host.fallback");
    portFallback = configuration.getIntValue("fim.ldap.port.fallback");
    sslFallback = configuration.getBooleanValue("fim.ldap.ssl.fallback");
    bindDnFallback = configuration.getStringValue("fim.ldap.bind.dn.fallback");
    bindPasswordFallback = configuration.getEncodedValue("fim.ldap.bind.password.fallback");
    searchBaseDnFallback = configuration.getStringValue("fim.ldap.searchbase.dn.fallback");

    // The roles come from three fixed keys; the value of the manager key is stored under
    // Role.InstanceAdministrator.
    String mapAdmin = configuration.getStringValue("fim.ldap.rolemap.administrator");
    String mapManager = configuration.getStringValue("fim.ldap.rolemap.manager");
    String mapObserver = configuration.getStringValue("fim.ldap.rolemap.observer");

    // a new map, so that a login iterating the old one is not disturbed
    Map<Role, String> mapping = new LinkedHashMap<>();
    // A role whose key returns null is left out, so the map holds only configured roles, in the
    // order administrator, manager, observer; with only the observer key set it has one entry.
    if (mapAdmin != null) mapping.put(Role.Administrator, mapAdmin);
    if (mapManager != null) mapping.put(Role.InstanceAdministrator, mapManager);
    if (mapObserver != null) mapping.put(Role.Observer, mapObserver);
    // One volatile write publishes the finished map, so readers never see it half filled.
    roleMapping = mapping;
  }

  // Returns the map object itself; a caller that keeps it still holds the old map after a later
  // load.
  @Override
  public Map<Role, String> getRoleMapping() {
    return roleMapping;
  }

  @Override
  public String getLoginInstruction() {
    return loginInstruction;
  }

  @Override
  public String getLoginHelp() {
    return loginHelp;
  }

  @Override
  public String getUsernameLabel() {
    return usernameLabel;
  }

  @Override
  public String getPasswordLabel() {
    return passwordLabel;
  }

  @Override
  public String getServerHost() {
    return host;
  }

  @Override
  public int getServerPort() {
    return port;
  }

  @Override
  public boolean getSsl() {
    return ssl;
  }

  @Override
  public String getBindDn() {
    return bindDn;
  }

  @Override
  public String getBindPassword() {
    return bindPassword;
  }

  @Override
  public String getServerHostFallback() {
    return hostFallback;
  }

  @Override
  public int getServerPortFallback() {
    return portFallback;
  }

  @Override
  public boolean getSslFallback() {
    return sslFallback;
  }

  @Override
  public String getBindDnFallback() {
    return bindDnFallback;
  }

  @Override
  public String getBindPasswordFallback() {
    return bindPasswordFallback;
  }

  @Override
  public String getSearchBaseDnFallback() {
    return searchBaseDnFallback;
  }

  @Override
  public String getSearchBaseDn() {return searchBaseDn;}

  // Same as load apart from an extra log line; LDAPFimProvider calls it after saving changes so
  // the new values take effect.
  @Override
  public void reload() {
    logger.log(PREFIX, Level.INFO, "Reloading configuration.");
    load();
  }

  private void loadTest() {
    logger.log(PREFIX, Level.WARNING, "Loading static test configuration");
    this.loginHelp = "Call our friendly Snooze Desk on 4242 for help!";
    this.loginInstruction = "E-Z Sleep Mattress Company";
    this.usernameLabel = "Corporate E-Mail Address";
    this.passwordLabel = "Super-Secret Password";

    this.host = "localhost";
    this.port = 1389;
    this.ssl = false;
    this.bindDn = "uid=admin,ou=system";
    this.bindPassword = "secret";
    this.searchBaseDn = "dc=ezsleep,dc=com";
    roleMapping.put(Role.Administrator, "(&(objectClass=person)(ou:dn:=pillows)(mail={{USERID}}))");
    roleMapping.put(Role.InstanceAdministrator, "(&(objectClass=person)(ou:dn:=mattresses)(mail={{USERID}}))");
    roleMapping.put(Role.Observer, "(&(objectClass=person)(ou:dn:=blankets)(mail={{USERID}}))");
  }

  //
  //------------------------------ DEPENDENCY MANAGEMENT ---------------------------------------------------------------
  //

  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  // Clears the field only when the departing service is the one held, so a late unbind of a
  // replaced instance leaves the newer binding in place.
  protected void unbindConfiguration(IConfiguration configuration) {
    if (this.configuration == configuration) this.configuration = null;
  }

  protected void bindRawLogger(IFusionLoggerService rawLogger) {
    this.rawLogger = rawLogger;
  }

  // Same identity check as unbindConfiguration.
  protected void unbindRawLogger(IFusionLoggerService service) {
    if (rawLogger == service) rawLogger = null;
  }

}

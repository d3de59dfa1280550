/*
 * Plugs LDAP login into the host's federated-identity framework: it names the provider, hands out
 * the bound login and logout page contributors, and renders and saves its settings. Saving keeps
 * the submitted fim.ldap form fields, turning blanks into a deletion marker and passing bind
 * passwords through Des.enc, tests each role filter with LDAPTestHelper, applies the result
 * through IConfiguration, then tells ILDAPConfiguration to reload. getDebugHtml reads the same
 * ILDAPConfiguration to show the live settings with HTML-escaped values.
 */
package com.valbevan.fusionreactor.fim.ldap.internal;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityProvider;
import com.valbevan.fusionreactor.fim.ldap.internal.pages.LDAPTestHelper;
import com.valbevan.fusionreactor.fim.ldap.internal.pages.configuration.LDAPConfigurationPage;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.security.IUser;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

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
 * Settings are read through ILDAPConfiguration but written through the raw IConfiguration, so both
 * references are mandatory.
 */
@Component (immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service

public class LDAPFimProvider implements IFederatedIdentityProvider {
  private static final String PREFIX = "identity";
  @Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IFusionLoggerService rawLogger;
  private IFusionLoggerService logger;

  // The target filter picks the page contributor registered with ldap_page=login; the logout field
  // uses ldap_page=logout.
  @Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY, target = "(ldap_page=login)")
  private IPageContributor login;

  @Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY, target = "(ldap_page=logout)")
  private IPageContributor logout;

  static final String NAME = "FusionReactor X.500/LDAP Login";
  static final String DESCRIPTION = "This login module allows users to log in using an LDAP service.";

  public static final String LOG_PREFIX = "LdapFIM";

  final static String id = "ldap";

  private ComponentContext context;

  @Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ILDAPConfiguration configuration;

  @Reference (cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration config;

  // Only sets up logging; no settings are read here, since ILDAPConfiguration loads them itself.
  protected void activate(ComponentContext context) {
    this.context = context;
    this.logger = LogTools.prefix(LOG_PREFIX, rawLogger);

    logger.log(PREFIX, Level.INFO, NAME + " loaded.");
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public IPageContributor getLoginUI() {
    return login;
  }

  @Override
  public IPageContributor getLogoutUI() {
    return logout;
  }

  /**
   * @return the live settings as HTML, without the bind passwords
   */
  @Override
  public String getDebugHtml() {
    // Rows come out in a fixed order: primary server, fallback server, then one row per role
    // filter in the map's order, so a role with no configured filter has no row.
    StringBuilder html = new StringBuilder("<table>");
    debugServer(html, "Server", configuration.getServerHost(), configuration.getServerPort(), configuration.getSsl(),
        configuration.getBindDn(), configuration.getSearchBaseDn());
    debugServer(html, "Fallback server", configuration.getServerHostFallback(), configuration.getServerPortFallback(),
        configuration.getSslFallback(), configuration.getBindDnFallback(), configuration.getSearchBaseDnFallback());
    for (Map.Entry<Role, String> filter : configuration.getRoleMapping().entrySet()) {
      html.append(String.format("<tr><th>%s filter</th><td>%s</td></tr>", filter.getKey().getFriendlyName(), escape(filter.getValue())));
    }
    return html.append("</table>").toString();
  }

  // For example host "dir", port 636, ssl true gives a cell starting "dir:636, SSL on"; a null
  // host, bind DN or search base shows as empty text.
  private static void debugServer(StringBuilder html, String title, String host, int port, boolean ssl, String bindDn, String searchBaseDn) {
    html.append(String.format("<tr><th>%s</th><td>%s:%d, SSL %s, bind DN %s, search base %s</td></tr>",
        title, escape(host), port, ssl ? "on" : "off", escape(bindDn), escape(searchBaseDn)));
  }

  // Replaces & first so the & inside a later &lt; or &gt; is not escaped again: "a<b&c" becomes
  // "a&lt;b&amp;c".
  private static String escape(String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  @Override
  public boolean configurable() {
    return true;
  }

  @Override
  public void getConfiguration(FormSectionBuilder fsb, IUser user, PageBuilder pageBuilder) {
    // The bundle context comes from activate, so this needs the component to be active.
    new LDAPConfigurationPage(fsb, user, pageBuilder, configuration, context.getBundleContext()).build();
  }

  @Override
  public ResponsePage configure(Map<String, String> parameters, IUser user) {
    // Only fields whose id starts with the fim.ldap form prefix are kept; any other entries in
    // parameters are not saved.
    Map<String, String> params = new LinkedHashMap<>();
    String prefix = LDAPConfigurationPage.asFormId("fim.ldap");
    String pwdKey = LDAPConfigurationPage.asFormId("fim.ldap.bind.password");
    String pwdFbKey = LDAPConfigurationPage.asFormId("fim.ldap.bind.password.fallback");

    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      if (entry.getKey().startsWith(prefix)) {
        // An empty value is still sent to applyChanges, as the marker "__DELETE__", rather than
        // left out.
        if (!entry.getValue().equals(""))
          params.put(entry.getKey(), entry.getValue());
        else
          params.put(entry.getKey(), "__DELETE__");
        // Runs after the put above and overwrites it: a non-empty bind password for either server
        // is replaced by Des.enc of it, while an empty one keeps the "__DELETE__" marker.
        if ((entry.getKey().equals(pwdKey)) && !entry.getValue().equals("")) {
          params.put(entry.getKey(), Des.enc(entry.getValue()));
        } else if ((entry.getKey().equals(pwdFbKey)) && !entry.getValue().equals("")) {
          params.put(entry.getKey(), Des.enc(entry.getValue()));
        }
      }
    }

    // Logs only the key set, so password values do not reach the log.
    logger.log(PREFIX, Level.FINE, "Saving configuration: " + params.keySet().toString());

    // These role-filter ids are looked up in the raw parameters, not in params, so the test sees
    // the text as typed.
    String[] keys = {"fim__ldap__rolemap__administrator",
        "fim__ldap__rolemap__manager",
        "fim__ldap__rolemap__observer"};
    for (String key : keys) {
      String val = parameters.get(key);
      if (val != null && val.length() > 0) {
        // The role name is the text after the last underscore, e.g. "fim__ldap__rolemap__observer"
        // yields "observer"; a null or empty filter is not tested.
        ResponsePage errorResponse = LDAPTestHelper.testFilter(key.substring(key.lastIndexOf('_') + 1), val);
        // Any failing filter returns before applyChanges, so none of the submitted settings are
        // saved.
        if (errorResponse != null) {
          errorResponse.setTitle("Error - Configuration Not Saved!");
          return errorResponse;
        }
      }
    }
    // If applyChanges throws, its message is returned and reload is skipped, so ILDAPConfiguration
    // keeps serving the old values.
    try {
      config.applyChanges(params);
    } catch (ConfigurationInvalidException configurationInvalidException) {
      configurationInvalidException.printStackTrace();
      return ResponsePage.errorResponse("Error - Configuration Not Saved!", configurationInvalidException.getMessage());
    }

    // notify services of config change
    configuration.reload();
    return ResponsePage.successResponse("Configuration saved.");
  }

  //
  //------------------------------ DEPENDENCY MANAGEMENT ---------------------------------------------------------------
  //

  protected void bindRawLogger(IFusionLoggerService rawLogger) {
    this.rawLogger = rawLogger;
  }

  protected void unbindRawLogger(IFusionLoggerService service) {
    if (rawLogger == service) rawLogger = null;
  }


  protected void bindLogin(IPageContributor login) {
    this.login = login;
  }

  // Each unbind clears its field only when the departing service is the one held.
  protected void unbindLogin(IPageContributor contributor) {
    if (login == contributor) login = null;
  }

  protected void bindLogout(IPageContributor logout) {
    this.logout = logout;
  }

  protected void unbindLogout(IPageContributor contributor) {
    if (logout == contributor) logout = null;
  }

  protected void bindConfiguration(ILDAPConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void unbindConfiguration(ILDAPConfiguration configuration) {
    if (this.configuration == configuration) this.configuration = null;
  }

  protected void bindConfig(IConfiguration config) {
    this.config = config;
  }

  protected void unbindConfig(IConfiguration configuration) {
    if (this.config == configuration) this.config = null;
  }
}

/*
 * Fills a form section with the LDAP plugin's settings and attaches a script to the page. The
 * constructor loads English UI strings through the plugin bundle's class loader. build() then adds
 * four groups in order: general login text, the primary server, the fallback server and role
 * mappings. Each group starts with a description, and its fields are prefilled from the
 * configuration object. Two buttons bind to script handlers. Every field id derived from a
 * property name goes through asFormId, so dotted keys become DOM ids.
 */
package com.valbevan.fusionreactor.fim.ldap.internal.pages.configuration;

import com.valbevan.fusionreactor.fim.ldap.internal.ILDAPConfiguration;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.Locale;
import java.util.ResourceBundle;

import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;

/**
 * A builder for simpifying the creation of the configuration page sections
 *
 */
public class LDAPConfigurationPage {

  /**
   * Receives every description, field and button, in the order build() calls it.
   */
  private final FormSectionBuilder fsb;

  private final IUser              user;


  private final PageBuilder          pageBuilder;
  private final ILDAPConfiguration   config;
  private final BundleContext        bundleContext;
  /**
   * Assigned only in the constructor; each getString call in build() throws
   * MissingResourceException if a key is absent from the loaded bundle.
   */
  private ResourceBundle             strings;

  /**
   * Create new instance
   *
   * @param fsb           the {@link FormSectionBuilder} used to build the page
   * @param user          The currently logged in user
   * @param pageBuilder   the {@link PageBuilder} the page script is added to
   * @param ldapConfig    the config object
   * @param bundleContext the {@link BundleContext} to read resources from
   */
  public LDAPConfigurationPage(final FormSectionBuilder fsb, IUser user, PageBuilder pageBuilder,
      ILDAPConfiguration ldapConfig, BundleContext bundleContext) {
    this.fsb = fsb;
    this.user = user;
    this.pageBuilder = pageBuilder;
    this.config = ldapConfig;
    this.bundleContext = bundleContext;
    // The bundle's own class loader is used so the LDAPStrings resource is looked up inside the
    // plugin bundle. The locale is always English whatever the user's locale. If the resource is
    // missing, getBundle throws and construction fails.
    this.strings = ResourceBundle.getBundle("LDAPStrings", Locale.ENGLISH,
        bundleContext.getBundle().adapt(BundleWiring.class).getClassLoader());
  }

  /**
   * Build the page assigning all the fields
   */
  public void build() {

    pageBuilder.addJsSource("func://" + PageContributorImpl.readPartial(bundleContext, "partials/ldap.js"));


    // Only the header is turned off; the description fields added below introduce each group
    // instead.
    fsb.setShowHeader(false);
    // build a section for some general configuration
    fsb.addDescriptionField(this.strings.getString("description_general"));
    fsb.addTextField(asFormId("fim.ldap.logininstruction"), this.strings.getString("lbl_login_header"),
        this.strings.getString("hlp_login_header"), this.config.getLoginInstruction());
    fsb.addTextField(asFormId("fim.ldap.loginhelp"), this.strings.getString("lbl_login_help"),
        this.strings.getString("hlp_login_help"), this.config.getLoginHelp());
    fsb.addTextField(asFormId("fim.ldap.usernamelabel"), this.strings.getString("lbl_username"),
        this.strings.getString("hlp_username"), this.config.getUsernameLabel());
    fsb.addTextField(asFormId("fim.ldap.passwordlabel"), this.strings.getString("lbl_password"),
        this.strings.getString("hlp_password"), this.config.getPasswordLabel());

    // build a section for configuring LDAP server info
    fsb.addDescriptionField(this.strings.getString("description_servers"));
    fsb.addTextField(asFormId("fim.ldap.host"), this.strings.getString("lbl_x500_host"),
        this.strings.getString("hlp_x500_host"), this.config.getServerHost());
    // The port is numeric in the configuration and becomes text for the field, e.g. 389 becomes
    // "389".
    fsb.addTextField(asFormId("fim.ldap.port"), this.strings.getString("lbl_x500_port"),
        this.strings.getString("hlp_x500_port"), String.valueOf(this.config.getServerPort()));
    fsb.addBooleanSelector(asFormId("fim.ldap.ssl"), this.strings.getString("lbl_x500_ssl"),
        this.strings.getString("hlp_x500_ssl"), "Enabled", "Disabled", this.config.getSsl());
    fsb.addTextField(asFormId("fim.ldap.bind.dn"), this.strings.getString("lbl_x500_bind_dn"),
        this.strings.getString("hlp_x500_bind_dn"), this.config.getBindDn());
    // The stored bind password is passed last as the field's value, next to a masked "********"
    // string and a null argument.
    fsb.addPasswordTextField(asFormId("fim.ldap.bind.password"), this.strings.getString("lbl_x500_bind_pass"),
        this.strings.getString("hlp_x500_bind_pass"), null, "********",
        this.config.getBindPassword());
    fsb.addTextField(asFormId("fim.ldap.searchbase.dn"), this.strings.getString("lbl_x500_search"),
        this.strings.getString("hlp_x500_search"), this.config.getSearchBaseDn());

    // The button id is used as given, not passed through asFormId. "_ldap_testBind" names the
    // handler the button invokes.
    fsb.addButtonField("test_login", this.strings.getString("lbl_test_login"),
        this.strings.getString("hlp_test_login"), "_ldap_testBind");


    // build a section for configuring LDAP Fallback server info
    fsb.addDescriptionField(this.strings.getString("fallback_server"));
    // The fallback fields repeat the primary server's fields, with ".fallback" appended to each
    // property key; e.g. "fim.ldap.host.fallback" becomes "fim__ldap__host__fallback".
    fsb.addTextField(asFormId("fim.ldap.host.fallback"), this.strings.getString("lbl_x500_host_fallback"),
        this.strings.getString("hlp_x500_host_fallback"), this.config.getServerHostFallback());
    fsb.addTextField(asFormId("fim.ldap.port.fallback"), this.strings.getString("lbl_x500_port_fallback"),
        this.strings.getString("hlp_x500_port_fallback"), String.valueOf(this.config.getServerPortFallback()));
    fsb.addBooleanSelector(asFormId("fim.ldap.ssl.fallback"), this.strings.getString("lbl_x500_ssl_fallback"),
        this.strings.getString("hlp_x500_ssl_fallback"), "Enabled", "Disabled",
        this.config.getSslFallback());
    fsb.addTextField(asFormId("fim.ldap.bind.dn.fallback"), this.strings.getString("lbl_x500_bind_dn_fallback"),
        this.strings.getString("hlp_x500_bind_dn_fallback"), this.config.getBindDnFallback());
    fsb.addPasswordTextField(asFormId("fim.ldap.bind.password.fallback"),
        this.strings.getString("lbl_x500_bind_pass_fallback"), this.strings.getString("hlp_x500_bind_pass_fallback"), null,
        "********", this.config.getBindPasswordFallback());
    fsb.addTextField(asFormId("fim.ldap.searchbase.dn.fallback"), this.strings.getString("lbl_x500_search_fallback"),
        this.strings.getString("hlp_x500_search_fallback"), this.config.getSearchBaseDnFallback());

    // build field for configuring role mappings
    fsb.addDescriptionField(this.strings.getString("description_mapping"));
    // Each role-mapping field is prefilled from the configuration's role mapping, looked up by
    // Role.
    fsb.addTextField(asFormId("fim.ldap.rolemap.administrator"), this.strings.getString("lbl_map_admin"),
        this.strings.getString("hlp_map_admin"),
        this.config.getRoleMapping().get(Role.Administrator));
    // The field with the "manager" id and labels shows the mapping for Role.InstanceAdministrator.
    fsb.addTextField(asFormId("fim.ldap.rolemap.manager"), this.strings.getString("lbl_map_manager"),
        this.strings.getString("hlp_map_manager"),
        this.config.getRoleMapping().get(Role.InstanceAdministrator));
    fsb.addTextField(asFormId("fim.ldap.rolemap.observer"), this.strings.getString("lbl_map_observer"),
        this.strings.getString("hlp_map_observer"), this.config.getRoleMapping().get(Role.Observer));

    // Like the login test button, this id is used unchanged and binds to the "_ldap_testFilters"
    // handler.
    fsb.addButtonField("test_filters", this.strings.getString("lbl_test_filters"),
        this.strings.getString("hlp_test_filters"), "_ldap_testFilters");

  }

  /**
   * Utility method for converting a property name to a dom id
   *
   * @param input the key
   * @return a dom id
   */
  public final static String asFormId(final String input) {
    // The pattern is a regex, so the dot is escaped to match only literal dots; an unescaped dot
    // would replace every character. Example: "fim.ldap.bind.dn" becomes "fim__ldap__bind__dn".
    return input.replaceAll("\\.", "__");
  }
}

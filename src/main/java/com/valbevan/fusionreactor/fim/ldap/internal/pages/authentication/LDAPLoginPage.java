/*
 * Serves the LDAP login page and handles its form posts. doCommand takes one of three paths. A
 * posted password goes to the four-argument tryAuthorize, which asks LDAPHandler to authenticate
 * and turns each ELDAPResponse into either a cookie-clearing error or a login. When the user
 * manager reports admin disabled, an initial-setup post changes a password and logs in through the
 * two-argument tryAuthorize. Otherwise the login form is built from a template plus the LDAP
 * configuration. The bind methods fill the service fields, and activate must run before any
 * request so that the prefixed logger and the stored context exist.
 */
package com.valbevan.fusionreactor.fim.ldap.internal.pages.authentication;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fim.api.FIMUtil;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityManager;
import com.valbevan.fusionreactor.fim.ldap.internal.ILDAPConfiguration;
import com.valbevan.fusionreactor.fim.ldap.internal.handler.LDAPHandler;
import com.valbevan.fusionreactor.fim.ldap.internal.pages.ELDAPResponse;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.IPage;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TemplateSection;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.security.IUserManager;

import java.net.InetAddress;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

/**
 * This page is responsible for logging in via LDAP
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LDAPLoginPage extends PageContributorImpl {

    /**
     * URL id returned by getPageUrlId; the logout page uses ldap_logout under the same scheme.
     */
    private static final String PAGE_ID = "ldap_login";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService odl;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IVersion version;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IUserManager userManager;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFederatedIdentityManager fim;
    /**
     * Unprefixed logger: activate wraps it into logger, and it is also handed straight to every
     * LDAPHandler this page creates.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService rawLogger;

    /**
     * Set only in activate from rawLogger with LOG_PREFIX, so every logging path depends on
     * activation having run first.
     */
    private IFusionLoggerService logger;

    /**
     * Passed as the first argument of each logger.log call in this class.
     */
    private static final String PREFIX = "identity";
    private static final String LOG_PREFIX = "LdapFIM.login";

    /**
     * Injected LDAP configuration
     *
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private ILDAPConfiguration ldapConfig;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void activate(ComponentContext context) {
        super.activate(context);
        // Kept because doCommand reads the bundle context from it to load the template partial,
        // and both login helpers pass it to performLoginActions.
        this.context = context;
        logger = LogTools.prefix(LOG_PREFIX, rawLogger);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPageUrlId() {
        return PAGE_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getRequiredLicenceLevel() {
        // we need to be able to log in regardless of licence.
        return "noLicense";
    }

    /**
     * No user level is required, so a visitor who is not logged in can reach the page in order to
     * log in.
     */
    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doCommand() throws Exception {
        // A posted loginpagepassword marks a form submission; it is checked before the
        // admin-disabled state, so a submission always goes to LDAP authentication.
        if (parameters.containsKey("loginpagepassword")) {
            setPageString(tryAuthorize(parameters, requestHeaders, currentUser, clientAddress));
            return;
        }
        // An initial-setup post is only honoured while the user manager reports admin disabled;
        // the form-building branch runs only when it does not.
        if (userManager.isAdminDisabled()) {
            // we're asking for initial setup (of passwords), so process that:
            if (parameters.containsKey("__initial_setup")) {
                String username = (String) parameters.get("username");

                String oldPass = (String) parameters.get("old_password");
                String pass = (String) parameters.get("password");
                // The confirmation field arrives as ignore_password; on a mismatch an error
                // response is returned and the stored password is left unchanged.
                String confirmPass = (String) parameters.get("ignore_password");
                if (pass.equals(confirmPass)) {
                    userManager.updateUserPassword(username, oldPass, pass);
                    // The new password and username are written back into parameters so the login
                    // step sees them as if they had been submitted.
                    parameters.put("loginpagepassword", pass);
                    parameters.put("username", username);
                    // Logs in through the two-argument tryAuthorize, which issues the
                    // Administrator-role cookie rather than asking LDAP.
                    setPageString(tryAuthorize(parameters, clientAddress));
                } else {
                    setPageString(ResponsePage.errorResponse("Passwords do not match.").toJSONString());
                }
                //To stop any further processing.
                return;
            }
        } else {
            PageBuilder pageBuilder = new PageBuilder("login", "login");
            pageBuilder.setShowHeading(false);
            pageBuilder.setShowToc(false);

            pageBuilder.addJsSource("plugin/fr-fim-impl/js/login.js");
            pageBuilder.addCssSource("plugin/fr-fim-impl/css/login.css");

            // Reads the HTML partial from this bundle, which needs the context stored by activate.
            final TemplateSection ts = new TemplateSection("login", readPartial(context.getBundleContext(), "partials/ldap_login.html"));

            pageBuilder.addSection(ts);

            String revision = "Revision: " + version.getVersion() + ", Build: " + version.getBuildString() +
                    "<br><br><a href='http://www.product.example/support/kb/FRS-458' target=_blank>Third party</a> licensing information." +
                    "<br>FusionReactor is a trademark of <a href='http://www.vendor.example' target=_blank>Example Vendor</a>." +
                    "<br>Patent: <a href='http://www.product.example/patents/' target=_blank'>www.product.example/patents</a><br>" +
                    IPage.COPYRIGHT_HTML_STRING;

            ts.addValue("licence", revision);
            // Boolean flag for the template, read from the enterprise.monitor configuration key.
            ts.addValue("isFram", configuration.getBooleanValue("enterprise.monitor"));
            ts.addValue("showToc", Boolean.FALSE);

            // Instruction and help texts are added only when configured, so the template never
            // receives a null value for them.
            if (ldapConfig.getLoginInstruction() != null) {
                ts.addValue("generic_login_instruction", ldapConfig.getLoginInstruction());
            }

            if (ldapConfig.getLoginHelp() != null) {
                ts.addValue("generic_login_help", ldapConfig.getLoginHelp());
            }
            // Labels fall back to Username and Password when the LDAP configuration leaves them
            // null.
            ts.addValue("label_username", ldapConfig.getUsernameLabel() == null ? "Username" : ldapConfig.getUsernameLabel());
            ts.addValue("label_password", ldapConfig.getPasswordLabel() == null ? "Password" : ldapConfig.getPasswordLabel());

            // The referer header is passed on to the template only when the request carries one.
            Object referer = requestHeaders.get("referer");
            if (referer != null) {
                ts.addValue("referer", String.valueOf(referer));
            }

            // Provider drop-down options, built from the identity manager and the current request
            // parameters.
            ts.addValue("fimOptions", FIMUtil.getFIMDropDownOptions(fim, parameters));
            ts.addValue("providerDescription", "This login module allows users to log in using an LDAP service." +
                    "<br>Requires a password to be set for the Administrator Role.");

            setPageString(pageBuilder.toJSONString());
        }
    }

    /**
     * Runs after initial setup. It does not look up the username in params; it issues an
     * authentication cookie for whichever user holds the Administrator role and returns the result
     * of performLoginActions.
     */
    private String tryAuthorize(Map params, InetAddress remoteAddress) throws Exception {
        logger.log(PREFIX, Level.FINE, "Try authorize 1: " + params.keySet().toString());
        // the initial setup has just set the administrator's password: log the administrator in
        IUser admin = userManager.getUserForRole(Role.Administrator);
        return FIMUtil.performLoginActions(requestHeaders, responseHeaders, params, userManager.getCookieName(), userManager.generateAuthenticationCookie(admin), context);
    }

    /**
     * Authenticates the submitted username and loginpagepassword with a fresh LDAPHandler for each
     * call. Every failure response expires the cookie named by FIMUtil.getCookieName, logs a
     * warning tagged LD01 to LD05 and returns a command error. AUTHENTICATED maps the role to a
     * local user and logs in unless that user is disabled (LD06). A response value not handled by
     * any case falls through to the final null.
     */
    private String tryAuthorize(Map params, Map headers, IUser user, InetAddress remoteAddress) {
        // this will be when it's actually typed in and submitted.

        logger.log(PREFIX, Level.FINE, "Try authorize 2: " + params.keySet().toString() + ", login: " + (user == null ? null : user.getUserName()));

        LDAPHandler validator = new LDAPHandler(ldapConfig, rawLogger);
        // Both values are cast straight from the parameter map, so each must be a String or
        // absent.
        ELDAPResponse response = validator.authenticate((String) params.get("username"), (String) params.get("loginpagepassword"));
        logger.log(PREFIX, Level.FINE, "Response from handler: " + response.toString());

        switch (response) {
            case AUTH_FAILED_NO_ENTRIES: {
                // Sending value UNAUTH with Max-Age=0 makes the browser drop any existing auth
                // cookie, so a failed attempt also ends any earlier session.
                responseHeaders.put("Set-Cookie", FIMUtil.getCookieName(configuration) + "=UNAUTH;Path=/;Max-Age=0");
                logError((String) params.get("username"), "[LD01]", "All filters run, no records returned for any. Credential incorrect?");
                return generateCommandError("Credential did not match a record in the directory (check FR configuration). [LD01]");
            }
            case AUTH_FAILED_TOO_MANY_ENTRIES: {
                responseHeaders.put("Set-Cookie", FIMUtil.getCookieName(configuration) + "=UNAUTH;Path=/;Max-Age=0");
                logError((String) params.get("username"), "[LD02]", "The first filter to return any records returned > 1 record.  Filter bad?");
                return generateCommandError("Credential matched more than one record in the directory (FR configuration is invalid). Use Role/Password login instead. [LD02]");
            }
            case ERROR: {
                responseHeaders.put("Set-Cookie", FIMUtil.getCookieName(configuration) + "=UNAUTH;Path=/;Max-Age=0");
                logError((String) params.get("username"), "[LD03]", "Generic error from LDAP client. See log. Possible incompatibility.");
                return generateCommandError("An error occurred - your Directory Service may not be available.  Use Role/Password login instead. [LD03]");
            }
            case BIND_REJECTED: {
                responseHeaders.put("Set-Cookie", FIMUtil.getCookieName(configuration) + "=UNAUTH;Path=/;Max-Age=0");
                logError((String) params.get("username"), "[LD04]", "Bind failed. Couldn't run any queries.  Check Bind DN and Bind Password.");
                return generateCommandError("Could not log in to directory service to check credential (FR configuration is invalid). Use Role/Password login instead. [LD04]");
            }
            case TEST_BIND_REJECTED: {
                responseHeaders.put("Set-Cookie", FIMUtil.getCookieName(configuration) + "=UNAUTH;Path=/;Max-Age=0");
                // This case and LD06 also put the username into the message text, in addition to
                // the user field that logError adds.
                logError((String) params.get("username"), "[LD05]", String.format("Test bind to X.500 failed. User password incorrect? %s", params.get("username")));
                return generateCommandError("Credential not valid. [LD05]");
            }
            case AUTHENTICATED: {
                // The directory only supplies a role; the cookie goes to the local user for that
                // role, so any directory accounts mapped to the same role log in as the same local
                // user.
                IUser userForRole = userManager.getUserForRole(response.getRole());
                // A disabled local role blocks login even though the directory accepted the
                // credential.
                if (userForRole.isDisabled()) {
                    responseHeaders.put("Set-Cookie", FIMUtil.getCookieName(configuration) + "=UNAUTH;Path=/;Max-Age=0");
                    logError((String) params.get("username"), "[LD06]", String.format("Credential valid, but role here is disabled. (%s/%s)", params.get("username"), userForRole.getRole().getFriendlyName()));
                    return generateCommandError(String.format("Your role on this instance (%s) has been disabled. [LD06]", userForRole.getRole().getFriendlyName()));
                }

                // all done. Yay!
                return FIMUtil.performLoginActions(requestHeaders, responseHeaders, parameters, userManager.getCookieName(), userManager.generateAuthenticationCookie(userForRole), context);
            }
        }

        // if we've not returned, we're in trouble...
        return null;
    }


    /**
     * Formats one WARNING line; for example, code [LD01] and user jdoe give "LDAP exception code:
     * [LD01], user jdoe, message: ..." followed by the detail text.
     */
    private void logError(String username, String code, String message) {
        logger.log(PREFIX, Level.WARNING, String.format("LDAP exception code: %s, user %s, message: %s", code, username, message));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dictionary<String, Object> getDictionary() {
        Dictionary<String, Object> dictionary = new Hashtable<>();
        // The single entry ldap_page=login tells this contributor apart from the logout page,
        // which publishes logout under the same key.
        dictionary.put("ldap_page", "login");
        return dictionary;
    }

    protected void bindOdl(IODLicenseService odl) {
        this.odl = odl;
    }

    /**
     * Each unbind clears its field only when the service passed in is the one held, so an unbind
     * that arrives after a replacement bind keeps the newer service; every reference below follows
     * the same pattern.
     */
    protected void unbindOdl(IODLicenseService service) {
        if (this.odl == service) this.odl = null;
    }

    protected void bindVersion(IVersion version) {
        this.version = version;
    }

    protected void unbindVersion(IVersion version) {
        if (this.version == version) this.version = null;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) this.configuration = null;
    }

    protected void bindUserManager(IUserManager userManager) {
        this.userManager = userManager;
    }

    protected void unbindUserManager(IUserManager manager) {
        if (this.userManager == manager) this.userManager = null;
    }

    protected void bindFim(IFederatedIdentityManager fim) {
        this.fim = fim;
    }

    protected void unbindFim(IFederatedIdentityManager manager) {
        if (this.fim == manager) this.fim = null;
    }

    protected void bindRawLogger(IFusionLoggerService rawLogger) {
        this.rawLogger = rawLogger;
    }

    protected void unbindRawLogger(IFusionLoggerService service) {
        if (rawLogger == service) rawLogger = null;
    }

    protected void bindLdapConfig(ILDAPConfiguration ldapConfig) {
        this.ldapConfig = ldapConfig;
    }

    protected void unbindLdapConfig(ILDAPConfiguration configuration) {
        if (this.ldapConfig == configuration) this.ldapConfig = null;
    }
}

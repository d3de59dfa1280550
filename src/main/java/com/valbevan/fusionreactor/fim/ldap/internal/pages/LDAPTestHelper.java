/*
 * Serves LDAP test commands for a settings page and writes each outcome to the page as a JSON
 * response. doCommand reads the request's "test" parameter and picks one of two checks.
 * testFilters parses the admin, manager and observer filters with the UnboundID Filter parser.
 * testBinding builds a throwaway configuration from the request parameters and asks LDAPHandler to
 * connect and bind with it. Both injected services must be bound before activate builds the
 * prefixed logger that every command uses.
 */
package com.valbevan.fusionreactor.fim.ldap.internal.pages;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.fim.ldap.internal.ILDAPConfiguration;
import com.valbevan.fusionreactor.fim.ldap.internal.handler.LDAPHandler;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

/**
 * Test methods.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LDAPTestHelper extends PageContributorImpl {
    private static final String PAGE_ID = "ldap_testhelper";

    /**
     * A mandatory unary reference means the component is not activated until a logger service is
     * bound, so activate can wrap this field at once.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService rawLogger;

    private IFusionLoggerService logger;

    private static final String PREFIX = "identity";
    private static final String LOG_PREFIX = "LdapFIM:LDAPTestHelper";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILDAPConfiguration ldapConfig;

    @Override
    protected void activate(ComponentContext context) {
        super.activate(context);

        this.context = context;
        // Log lines from this class carry LOG_PREFIX on top of the "identity" category passed with
        // each call.
        logger = LogTools.prefix(LOG_PREFIX, rawLogger);
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_ID;
    }

    /**
     * Work on the request properties passed.
     */
    @Override
    protected void doCommand() throws Exception {
        ResponsePage rp;

        logger.log(PREFIX, Level.FINE, "LDAP test helper...");
        logger.log(PREFIX, Level.FINE, parameters.keySet().toString());

        // Only the exact lowercase values "bind" and "filters" are accepted; a missing or
        // different value falls through to a toast error.
        if ("bind".equals(parameters.get("test"))) {
            testBinding();
        } else if ("filters".equals(parameters.get("test"))) {
            testFilters();
        } else {
            rp = ResponsePage.errorResponse("LDAP Test Failed", "Parameter 'test' not found, or type not supported");
            rp.setLocation(ResponsePage.Location.toast);
            setPageString(rp.toJSONString());
        }
    }

    private void testFilters() {
        logger.log(PREFIX, Level.FINE, "Filter test.");

        // list of all parameters that might be a valid filter
        String[] keys = new String[]{"admin", "manager", "observer"};

        // Keys that are absent or empty are skipped, so a request with no filters at all still
        // reports success.
        for (String key : keys) {
            String filterText = (String) this.parameters.get(key);

            if (filterText != null && filterText.length() > 0) {
                try {
                    // The parsed Filter is discarded; only the exception matters. A value such as
                    // "(uid=x" with an unclosed parenthesis throws and stops the loop.
                    Filter.create(filterText);
                } catch (LDAPException e) {
                    setPageString(ResponsePage.errorResponse(generateError(key, e.getMessage())).toJSONString());
                    // Returning here reports only the first bad filter in admin, manager, observer
                    // order, even if later ones are also invalid.
                    return;
                }
            }
        }

        setPageString(ResponsePage.successResponse("Filters are valid.").toJSONString());
    }

    /**
     * Test the filter parameter, return the ResponsePage if this fails.
     *
     * @param roleName   role to test
     * @param filterText filter definition
     * @return <code>null</code> if the filter is valid, otherwise an error page.
     */
    public static ResponsePage testFilter(String roleName, String filterText) {
        // Unlike testFilters this does not skip empty text, so callers decide which roles to
        // check.
        try {
            Filter.create(filterText);
            return null;
        } catch (LDAPException e) {
            return ResponsePage.errorResponse(generateError(roleName, e.getMessage()));
        }
    }

    /**
     * @param roleName admin, manager or observer
     * @param error    error message to add to the response
     * @return the error text
     */
    private static String generateError(String roleName, String error) {
        // The result is HTML: the role name in bold, then the parser message in teletype after two
        // line breaks.
        return String.format("Filter for <b>%s</b> is not valid; exception text follows.<br><br><tt>%s</tt>", roleName, error);
    }

    /**
     * bind test
     */
    private void testBinding() {
        // Captured as a final local so the anonymous configuration below can read the request
        // parameters when LDAPHandler calls its getters.
        final Map params = this.parameters;

        LDAPHandler handler = new LDAPHandler(new ILDAPConfiguration() {
            @Override
            public String getServerHost() {
                return (String) params.get("hostname");
            }

            @Override
            public int getServerPort() {
                // The port must be a decimal integer string. Otherwise parseInt throws while the
                // connect arguments are being built, before LDAPHandler's own catch, so the
                // exception leaves doCommand instead of becoming an error page.
                return Integer.parseInt((String) params.get("port"));
            }

            @Override
            public boolean getSsl() {
                // Only "true", in any letter case, selects TLS; null or any other text gives a
                // plain connection.
                return Boolean.parseBoolean((String) params.get("tls"));
            }

            @Override
            public String getBindDn() {
                return (String) params.get("binddn");
            }

            @Override
            public String getBindPassword() {
                return (String) params.get("bindpass");
            }

            @Override
            public String getServerHostFallback() {
                // The no-argument connect reads only host, port, TLS, bind DN and bind password,
                // so these fallback, search and label getters are never consulted during the test.
                return null;
            }

            @Override
            public int getServerPortFallback() {
                return -1;
            }

            @Override
            public boolean getSslFallback() {
                return false;
            }

            @Override
            public String getBindDnFallback() {
                return null;
            }

            @Override
            public String getBindPasswordFallback() {
                return null;
            }

            @Override
            public String getSearchBaseDnFallback() {
                return null;
            }

            @Override
            public Map<Role, String> getRoleMapping() {
                return null;
            }

            @Override
            public String getLoginInstruction() {
                return null;
            }

            @Override
            public String getLoginHelp() {
                return null;
            }

            @Override
            public String getUsernameLabel() {
                return null;
            }

            @Override
            public String getPasswordLabel() {
                return null;
            }

            @Override
            public String getSearchBaseDn() {
                return null;
            }

            @Override
            public void reload() {
            }
        }, rawLogger);

        // Closing right away means a successful bind leaves no open connection behind.
        try {
            // the connection is only needed to prove the bind works
            handler.connect().close();
        } catch (com.valbevan.fusionreactor.fim.ldap.internal.handler.LDAPException e) {
            // get LDAP exception - has the bind failed or the connect.
            Throwable cause = e.getCause();

            // For a directory error the nested cause's message is preferred when one exists, since
            // it names the underlying problem; otherwise the directory error's own text is shown.
            if (cause instanceof LDAPException) {
                ResponsePage rp = ResponsePage.errorResponse("LDAP login failed", (cause.getCause()!= null) ? cause.getCause().getMessage() : cause.getMessage());
                rp.setLocation(ResponsePage.Location.toast);
                setPageString(rp.toJSONString());
            } else {
                // Any other failure, such as building the TLS socket factory, is reported with its
                // own message.
                ResponsePage rp = ResponsePage.errorResponse("LDAP login failed", cause.getMessage());
                rp.setLocation(ResponsePage.Location.toast);
                setPageString(rp.toJSONString());
            }
            return;
        }

        setPageString(ResponsePage.successResponse("LDAP login succeeded.").toJSONString());
    }


    protected void bindRawLogger(IFusionLoggerService rawLogger) {
        this.rawLogger = rawLogger;
    }

    protected void unbindRawLogger(IFusionLoggerService service) {
        // The field is cleared only when the departing service is the one held, so an unbind that
        // arrives after a replacement has been bound leaves the newer service in place.
        if (this.rawLogger == service) {
            this.rawLogger = null;
        }
    }

    protected void bindLdapConfig(ILDAPConfiguration ldapConfig) {
        this.ldapConfig = ldapConfig;
    }

    protected void unbindLdapConfig(ILDAPConfiguration configuration) {
        // Same identity check as unbindRawLogger, applied to the configuration reference.
        if (this.ldapConfig == configuration) {
            this.ldapConfig = null;
        }
    }
}

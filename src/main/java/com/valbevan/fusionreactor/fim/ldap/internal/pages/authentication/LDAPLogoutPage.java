/*
 * Logs a user out by expiring the authorization cookie and redirecting to the login command.
 * doCommand builds the cookie name through getCookieName, which reads the instance name from
 * configuration, so configuration must be bound before any request.
 */
package com.valbevan.fusionreactor.fim.ldap.internal.pages.authentication;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fim.ldap.internal.ILDAPConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LDAPLogoutPage extends PageContributorImpl {
    private static final String PAGE_ID = "ldap_logout";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    /**
     * Injected LDAP configuration
     *
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private ILDAPConfiguration ldapConfig;
    
    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    /**
     * No user level is required, so the page works even when the session is already invalid.
     */
    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_ID;
    }


    @Override
    public void doCommand() throws Exception {
        // A fresh map replaces responseHeaders, so any headers set earlier in this request are
        // dropped and only the cookie-expiring one is sent.
        responseHeaders = new HashMap<>();
        responseHeaders.put("Set-Cookie", getCookieName()+"=UNAUTH;Path=/;Max-Age=0");

        // Returns a redirect command to the login page instead of rendering content.
        setPageString(Link.redirectCommand(Link.reactorCommand("login")));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dictionary<String, Object> getDictionary() {
        Dictionary<String, Object> dictionary = new Hashtable<String, Object>();
        // The single entry ldap_page=logout pairs with the value login that the login page
        // publishes.
        dictionary.put("ldap_page", "logout");
        return dictionary;
    }

    /**
     * Builds the fixed prefix, a dot and the lowercased configured name; for example, a name of
     * Prod gives a cookie name ending in .prod.
     */
    public final String getCookieName() {
        return "FusionReactorAuthorization" + "." + configuration.getStringValue("name").toLowerCase();
    }


    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) this.configuration = null;
    }

    protected void bindLdapConfig(ILDAPConfiguration ldapConfig) {
        this.ldapConfig = ldapConfig;
    }

    protected void unbindLdapConfig(ILDAPConfiguration configuration) {
        if (this.ldapConfig == configuration) this.ldapConfig = null;
    }
    
}

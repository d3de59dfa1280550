package com.valbevan.fusionreactor.fim.ldap.internal.handler;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.fim.ldap.internal.ILDAPConfiguration;
import com.valbevan.fusionreactor.fim.ldap.internal.pages.ELDAPResponse;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.util.Map;
import java.util.logging.Level;

/**
 * This class handles the LDAP binding and role lookups.
 */
public class LDAPHandler {
    private ILDAPConfiguration configuration;

    private IFusionLoggerService rawLogger;
    private IFusionLoggerService logger;

    private static final String PREFIX = "identity";
    private static final String LOG_PREFIX = "LdapFIM:LDAPHandler";

    public LDAPHandler(ILDAPConfiguration configuration, IFusionLoggerService rawLogger) {
        this.configuration = configuration;
        this.logger = LogTools.prefix(LOG_PREFIX, rawLogger);
    }

    /**
     * Authenticate with the LDAP server.
     *
     * @param username user to check
     * @param password without SSL, this is passed in clear text over the network!
     * @return result of the authentication attempt
     */
    public ELDAPResponse authenticate(String username, String password) {
        boolean isFallback = false;

        LDAPConnection connection = null;
        try {
            // step one - establish a connection as the configured bind user.
            try {
                connection = connect(this.configuration.getServerHost(), this.configuration.getServerPort(), this.configuration.getSsl(), this.configuration.getBindDn(), this.configuration.getBindPassword());
            } catch (LDAPException e) {
                logger.log(PREFIX, Level.SEVERE, "Failed to connect to primary LDAP server.");
                if (this.configuration.getServerHostFallback() != null) {
                    logger.log(PREFIX, Level.INFO, "Connecting to secondary LDAP server.");
                    connection = connect(this.configuration.getServerHostFallback(), this.configuration.getServerPortFallback(), this.configuration.getSslFallback(), this.configuration.getBindDnFallback(), this.configuration.getBindPasswordFallback());
                    isFallback = true;
                } else throw e;
            }

            logger.log(PREFIX, Level.FINE, "Attempting authentication for " + username);

            // Role enumeration preserves order, so an ordered Map, for instance a LinkedHashMap, is the way to implement this.
            for (Map.Entry<Role, String> roleFilterEntry : configuration.getRoleMapping().entrySet()) {

                // convert the query - step two, bind REQUIRES a single result from the directory. Anything else is bad.
                String query = replace(roleFilterEntry.getValue(), username, password);

                logger.log(PREFIX, Level.FINE, String.format("[%s] %s", roleFilterEntry.getKey(), query));

                SearchResult result;
                if (!isFallback) {
                    if (configuration.getSearchBaseDn() == null || configuration.getSearchBaseDn().length() == 0) {
                        throw new LDAPSearchException(ResultCode.CONNECT_ERROR, "Search Base DN is null or empty in configuration.");
                    } else result = connection.search(configuration.getSearchBaseDn(), SearchScope.SUB, query, "*");
                } else {
                    if (configuration.getSearchBaseDnFallback() == null || configuration.getSearchBaseDnFallback().length() == 0) {
                        throw new LDAPSearchException(ResultCode.CONNECT_ERROR, "Search Base DN is null or empty in configuration.");
                    } else
                        result = connection.search(configuration.getSearchBaseDnFallback(), SearchScope.SUB, query, "*");
                }
                if (result.getSearchEntries().size() == 0) {
                    logger.log(PREFIX, Level.FINE, "  ... no result from LDAP query - try next role.");
                    // continue
                } else if (result.getSearchEntries().size() > 1) {
                    // someone has typed the wrong query, or is trying to hack things.
                    logger.log(PREFIX, Level.FINE, "  ... > 1 result from LDAP query - failed.");
                    return ELDAPResponse.AUTH_FAILED_TOO_MANY_ENTRIES;
                } else {
                    SearchResultEntry sre = result.getSearchEntries().get(0);

                    logger.log(PREFIX, Level.FINE, "  ... one result - trying bind for (" + sre.getDN() + ")");

                    // a simple bind with a DN and an empty password is an unauthenticated bind, never a valid login
                    if (password == null || password.length() == 0) {
                        logger.log(PREFIX, Level.FINE, "  ... empty password - bind rejected.");
                        return ELDAPResponse.TEST_BIND_REJECTED;
                    }

                    // step three - attempt a bind with this DN
                    try {
                        LDAPConnection testBindConnection;
                        if (!isFallback)
                            testBindConnection = connect(configuration.getServerHost(), configuration.getServerPort(), configuration.getSsl(), sre.getDN(), password);
                        else
                            testBindConnection = connect(configuration.getServerHostFallback(), configuration.getServerPortFallback(), configuration.getSslFallback(), sre.getDN(), password);

                        if (testBindConnection.isConnected()) {
                            testBindConnection.close();
                            // we have a match on role
                            ELDAPResponse authenticated = ELDAPResponse.AUTHENTICATED;
                            authenticated.setRole(roleFilterEntry.getKey());
                            return authenticated;
                        } else {
                            testBindConnection.close();
                            // this should never happen, but catch if it does
                            return ELDAPResponse.TEST_BIND_REJECTED;
                        }
                    } catch (LDAPException lde) {
                        // bind error
                        ELDAPResponse rejected = ELDAPResponse.TEST_BIND_REJECTED;
                        rejected.setException(lde);
                        return rejected;
                    }
                }
            }
            logger.log(PREFIX, Level.FINE, "  ... no result from all LDAP queries - failed.");
            return ELDAPResponse.AUTH_FAILED_NO_ENTRIES;

        } catch (LDAPSearchException e) {
            ELDAPResponse error = ELDAPResponse.ERROR;
            logger.log(PREFIX, Level.WARNING, "Error performing LDAP connection/search", e);
            error.setException(new LDAPException("An error occurred talking to the Directory Server", e));
            return error;
        } catch (LDAPException lde) {
            // bind error
            ELDAPResponse rejected = ELDAPResponse.BIND_REJECTED;
            rejected.setException(lde);
            return rejected;
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * There should be only one token to replace... however we don't know future-plans
     *
     * @param query    LDAP query in Filter format
     * @param username LDAPuser to test
     * @param password password for user to test
     * @return query with token updated
     */
    public static final String replace(String query, String username, String password) {
        return query.replace("{{USERID}}", Filter.encodeValue(username));
    }

    public LDAPConnection connect(String host, int port, boolean ssl, String bindDn, String bindPassword) throws LDAPException {
        LDAPConnection connection;

        logger.log(PREFIX, Level.FINE, String.format("Connecting to %s:%d as (%s), ssl: %s", host, port, bindDn, ssl));

        try {
            if (ssl) {
                if (Boolean.getBoolean("fr.fim.ldap.tls.all")) {
                    SSLUtil sslUtil = new SSLUtil(new TrustAllTrustManager());
                    connection = new LDAPConnection(sslUtil.createSSLSocketFactory(), host, port, bindDn, bindPassword);
                } else {
                    connection = new LDAPConnection(new SSLUtil().createSSLSocketFactory(), host, port, bindDn, bindPassword);
                }
            } else connection = new LDAPConnection(host, port, bindDn, bindPassword);
        } catch (Exception e) {
            throw new LDAPException("While connecting to directory service", e);
        }
        logger.log(PREFIX, Level.FINE, "... conencted.");
        return connection;
    }

    public LDAPConnection connect() throws LDAPException {
        return connect(configuration.getServerHost(), configuration.getServerPort(), configuration.getSsl(), configuration.getBindDn(), configuration.getBindPassword());
    }
}

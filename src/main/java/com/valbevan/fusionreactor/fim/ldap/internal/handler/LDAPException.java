package com.valbevan.fusionreactor.fim.ldap.internal.handler;

/**
 * A failure to reach, or to bind to, the directory service; the cause tells which.
 */
public class LDAPException extends Exception {

    public LDAPException(String message, Throwable cause) {
        super(message, cause);
    }
}

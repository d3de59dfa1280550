package com.valbevan.fusionreactor.fim.ldap.internal.pages;

import com.valbevan.fusionreactor.fim.ldap.internal.handler.LDAPException;
import com.valbevan.fusionreactor.plugin.security.Role;

/**
 * Each constant is one shared instance, so the role and exception set here are kept per thread: the
 * thread that authenticates reads its own.
 */
public enum ELDAPResponse {
	AUTHENTICATED, AUTH_FAILED_NO_ENTRIES, AUTH_FAILED_TOO_MANY_ENTRIES,
	BIND_REJECTED, TEST_BIND_REJECTED, ERROR;

	private final ThreadLocal<LDAPException>	exception	= new ThreadLocal<>();
	private final ThreadLocal<Role>				role		= new ThreadLocal<>();

	public void setException(final LDAPException exception) {
		this.exception.set(exception);
	}

	public Role getRole() {
		return role.get();
	}

	public void setRole(Role r) {
		role.set(r);
	}

}

package com.valbevan.fusionreactor.fim.ldap.internal.pages;

import com.valbevan.fusionreactor.fim.ldap.internal.handler.LDAPException;
import com.valbevan.fusionreactor.plugin.security.Role;

/**
 * Each constant is one shared instance, so a role or exception set here is seen by every user of
 * it.
 */
public enum ELDAPResponse {
	AUTHENTICATED, AUTH_FAILED_NO_ENTRIES, AUTH_FAILED_TOO_MANY_ENTRIES,
	BIND_REJECTED, TEST_BIND_REJECTED, ERROR;

	private LDAPException	exception	= null;
	private Role			role;

	public void setException(final LDAPException exception) {
		this.exception = exception;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role r) {
		role = r;
	}

}

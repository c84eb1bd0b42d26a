package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;

/**
 * Reference from a connector to the external credentials (URL, user and password) it uses, by the
 * identifier under which they are stored.
 */
public class AccountCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Prefix of identifiers of credentials that are to be created for a URL. */
	public static final String AUTO_GENERATE_PREFIX = "auto-generate:";

	/** The identifier of the credentials. */
	private final String accountIdentifier;

	/** Constructor. */
	public AccountCredentials(String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** @see #accountIdentifier */
	public String getAccountIdentifier() {
		return accountIdentifier;
	}

	/** Returns the identifier that asks for credentials to be created for the given URL. */
	public static String createAutoGenerateIdentifierWithUrl(String url) {
		return AUTO_GENERATE_PREFIX + url;
	}

	@Override
	public String toString() {
		return accountIdentifier;
	}
}

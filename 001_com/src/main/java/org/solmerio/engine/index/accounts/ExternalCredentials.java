package org.solmerio.engine.index.accounts;

import java.io.Serializable;

/** Credentials for an external system (repository, issue tracker, storage), stored under a name. */
public class ExternalCredentials implements Serializable {

	/**
	 * Values of this class are stored serialized in the credentials index, so changing the fields
	 * changes the form that stored entries are read back with.
	 */
	private static final long serialVersionUID = 1L;

	/** The name under which the credentials are stored. */
	public final String credentialsName;

	/** The URI of the external system. */
	public final String uri;

	/** The user name; may be {@code null}. */
	public final String username;

	/** The password or access token; may be {@code null}. */
	public final String password;

	/** Constructor for credentials without user name and password. */
	public ExternalCredentials(String credentialsName, String uri) {
		// Without a user name, toString shows the literal "null", as in "name (null@uri)".
		this(credentialsName, uri, null, null);
	}

	/** Constructor. */
	public ExternalCredentials(String credentialsName, String uri, String username, String password) {
		this.credentialsName = credentialsName;
		this.uri = uri;
		this.username = username;
		this.password = password;
	}

	/**
	 * A null user name or URI appears as "null" in the text.
	 */
	@Override
	public String toString() {
		// the password is left out on purpose
		return credentialsName + " (" + username + "@" + uri + ")";
	}
}

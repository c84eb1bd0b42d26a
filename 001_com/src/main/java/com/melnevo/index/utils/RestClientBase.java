package com.melnevo.index.utils;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all REST clients.
 */
public abstract class RestClientBase {

	/**
	 * The base URL to connect to. The value always ends in a forward slash character.
	 */
	protected final String url;
	/** The user name used for authentication. */
	protected final String userName;
	/** The password for the specified user. */
	protected final String password;

	/** Constructor */
	public RestClientBase(String url, String userName, String password) {
		// Normalized here so subclasses can append relative paths without checking for a slash.
		this.url = StringUtils.ensureEndsWith(url, "/");
		this.userName = userName;
		this.password = password;
	}
}

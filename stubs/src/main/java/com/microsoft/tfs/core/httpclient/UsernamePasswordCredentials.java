// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// user name and password sent to the TFVC stand-in server with HTTP basic authentication.
package com.microsoft.tfs.core.httpclient;

/**
 * User name and password credentials.
 */
public class UsernamePasswordCredentials {

	private final String username;
	private final String password;

	public UsernamePasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}

package org.solmerio.engine.service.shared.client;

import java.util.Objects;

/** The address of a (remote) server and the credentials used to call its services. */
public class ServerDetails {

	/** The base URL of the server. */
	private final String url;

	/** The name of the user to authenticate as. */
	private final String username;

	/** The API token (or password) of the user. */
	private final String apiToken;

	/** Constructor. */
	public ServerDetails(String url, String username, String apiToken) {
		// The URL is required; username and token may be null, meaning no authentication.
		this.url = Objects.requireNonNull(url, "url");
		this.username = username;
		this.apiToken = apiToken;
	}

	/** Returns the base URL, always ending with a slash. */
	public String getUrl() {
		if (url.endsWith("/")) {
			return url;
		}
		return url + "/";
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** @see #apiToken */
	public String getApiToken() {
		return apiToken;
	}

	/** Returns whether credentials are given. */
	public boolean hasCredentials() {
		// Both are needed; one without the other sends no Authorization header.
		return username != null && apiToken != null;
	}

	@Override
	public String toString() {
		// The API token is left out, so it does not show up in logs.
		return username + "@" + url;
	}
}

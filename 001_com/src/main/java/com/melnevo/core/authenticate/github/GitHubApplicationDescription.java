package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * Server option describing the GitHub app through which this instance
 * accesses repositories on GitHub or a GitHub Enterprise server.
 */
public class GitHubApplicationDescription implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "github.app";

	/** Description of the option. */
	public static final String OPTION_DESCRIPTION = "GitHub App";

	/** URL of the public GitHub. */
	public static final String PUBLIC_GITHUB_URL = "https://github.com";

	/** Host of the public GitHub. */
	private static final String PUBLIC_GITHUB_HOST = "github.com";

	/** ID of the app (shown on its settings page). */
	@JsonProperty("appId")
	@OptionFieldDescription(description = "ID of the GitHub app.")
	public String appId = "";

	/** URL of the GitHub server. */
	@JsonProperty("serverUrl")
	@OptionFieldDescription(description = "URL of the GitHub server, e.g. https://github.com or the URL of a GitHub Enterprise server.")
	public String serverUrl = PUBLIC_GITHUB_URL;

	/** Private key of the app in PEM format. */
	@JsonProperty("privateKey")
	@OptionFieldDescription(description = "Private key of the GitHub app (PEM format).")
	public String privateKey = "";

	/** Secret the web hooks of the app are signed with. */
	@JsonProperty("webhookSecret")
	@OptionFieldDescription(description = "Secret the web hooks of the GitHub app are signed with.")
	public String webhookSecret = "";

	/** Whether creating a project skips the check that the user is a collaborator. */
	@JsonProperty("skipCollaboratorCheck")
	@OptionFieldDescription(description = "Allow users to create projects for repositories they are no collaborators of.")
	public boolean skipCollaboratorCheck = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Only the first problem is returned, checked in this order: app ID, private key, server
		// URL.
		if (isEmpty(appId)) {
			return "The app ID must not be empty";
		}
		if (isEmpty(privateKey)) {
			return "The private key must not be empty";
		}
		// The public GitHub needs no URL check, and an empty URL counts as public.
		if (!isPublicGitHub()) {
			try {
				URI uri = new URI(serverUrl.trim());
				// A URL without a scheme, such as "github.com", parses as a bare path with no host
				// and is refused here.
				if (uri.getScheme() == null || uri.getHost() == null) {
					return "Invalid server URL: " + serverUrl;
				}
			} catch (URISyntaxException e) {
				return "Invalid server URL: " + e.getMessage();
			}
		}
		return null;
	}

	/** Returns whether the app lives on the public GitHub (and not on GitHub Enterprise). */
	public boolean isPublicGitHub() {
		// An empty or blank URL means the public GitHub, matching the default of serverUrl.
		if (isEmpty(serverUrl)) {
			return true;
		}
		try {
			String host = new URI(serverUrl.trim()).getHost();
			return host != null && (host.equalsIgnoreCase(PUBLIC_GITHUB_HOST)
					|| host.equalsIgnoreCase("www." + PUBLIC_GITHUB_HOST) || host.equalsIgnoreCase("api." + PUBLIC_GITHUB_HOST));
		} catch (URISyntaxException e) {
			// An unparsable URL is treated as Enterprise, so validate() reports it.
			return false;
		}
	}

	/** Returns the base URL of the REST API (without trailing slash). */
	public String getApiUrl() {
		// The public API has its own host, while Enterprise servers serve it under /api/v3 of the
		// server URL.
		if (isPublicGitHub()) {
			return "https://api.github.com";
		}
		String url = serverUrl.trim();
		// Trailing slashes are stripped so exactly one slash precedes "api/v3", even for a URL
		// ending in "//".
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url + "/api/v3";
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}

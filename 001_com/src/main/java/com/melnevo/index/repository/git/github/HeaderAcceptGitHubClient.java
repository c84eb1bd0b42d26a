package com.melnevo.index.repository.git.github;

import java.net.HttpURLConnection;

import org.eclipse.egit.github.core.client.GitHubClient;

/**
 * A GitHub client whose Accept header can be set, e.g. to a preview media type that an API needs. The GitHub
 * client library served on Maven Central always sends its own media type, so this client replaces it after the
 * library configured the request.
 */
public class HeaderAcceptGitHubClient extends GitHubClient {

	/** The Accept header to send, or null for the library's default. */
	private String headerAccept;

	/** Creates a client for the public GitHub API. */
	public HeaderAcceptGitHubClient() {
		super();
	}

	/** Creates a client for the GitHub server at the given host, port and scheme. */
	public HeaderAcceptGitHubClient(String hostname, int port, String scheme) {
		super(hostname, port, scheme);
	}

	/** Sets the Accept header of all later requests. */
	public HeaderAcceptGitHubClient setHeaderAccept(String headerAccept) {
		// Only requests configured after this call get the new header; the client is returned for
		// chaining.
		this.headerAccept = headerAccept;
		return this;
	}

	@Override
	protected HttpURLConnection configureRequest(HttpURLConnection request) {
		// The library sets its own Accept header here, so ours has to be set afterwards to replace
		// it.
		super.configureRequest(request);
		// With null, the library's header is left unchanged.
		if (headerAccept != null) {
			request.setRequestProperty(HEADER_ACCEPT, headerAccept);
		}
		return request;
	}
}

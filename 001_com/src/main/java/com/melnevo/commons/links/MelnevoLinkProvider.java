package com.melnevo.commons.links;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/** Creates links into the server's web UI that need no project. */
public class MelnevoLinkProvider {

	/** The server's root URL, without trailing slash. */
	protected final String serverUrl;

	/** Constructor. */
	public MelnevoLinkProvider(String serverUrl) {
		this.serverUrl = StringUtils.removeEnd(serverUrl, "/");
	}

	/**
	 * Creates the URL of a badge image that shows the numbers of added findings, findings in changed code
	 * and removed findings.
	 */
	public String createStaticFindingsBadgeUrl(int addedFindings, int findingsInChangedCode, int removedFindings) {
		// The counts are plain ints, so they need no encoding. An example is
		// "?added=3&changed=1&removed=0".
		return serverUrl + "/api/badges/findings?added=" + addedFindings + "&changed=" + findingsInChangedCode
				+ "&removed=" + removedFindings;
	}

	/** URL-encodes a part of a link. */
	protected static String encode(String value) {
		// URLEncoder produces form encoding. A space becomes "+" and "/" becomes "%2F", so each
		// encoded value stays one path segment or parameter.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}

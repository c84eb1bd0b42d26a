package org.solmerio.lib.commons.net;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Static helpers for URLs.
 */
public final class UrlUtils {

	private UrlUtils() {
		// static helpers only
	}

	/**
	 * Converts a URL string to a URI. Characters that are not allowed in URIs (such as spaces in the path)
	 * are encoded.
	 */
	public static URI convertUriFromUrl(String url) throws URISyntaxException {
		try {
			// Strings that already are valid URIs are returned as parsed.
			return new URI(url);
		} catch (URISyntaxException e) {
			try {
				URL parsedUrl = new URL(url);
				// The multi-argument constructor quotes illegal characters, e.g. a path "a b"
				// becomes "a%20b"; a missing port is -1.
				return new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),
						parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getRef());
			} catch (MalformedURLException malformedException) {
				URISyntaxException exception = new URISyntaxException(url, malformedException.getMessage());
				// The first parse error is kept as suppressed so both reasons remain visible.
				exception.addSuppressed(e);
				throw exception;
			}
		}
	}
}

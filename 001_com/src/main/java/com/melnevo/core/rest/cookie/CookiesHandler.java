package com.melnevo.core.rest.cookie;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Turns configured cookie strings (as in a Set-Cookie header, e.g.
 * "name=value; Path=/") into a cookie store for HTTP clients.
 */
public class CookiesHandler {

	/**
	 * Returns a cookie store holding the given cookies for the host of the given
	 * URI. Further cookies set by the server are added to the store by the client.
	 */
	public static BasicCookieStore getCookieStore(URI uri, List<String> cookieStrings) {
		BasicCookieStore cookieStore = new BasicCookieStore();
		if (cookieStrings == null) {
			return cookieStore;
		}
		for (String cookieString : cookieStrings) {
			// One string may yield several cookies. HttpCookie.parse throws
			// IllegalArgumentException for a malformed string, which aborts building the whole
			// store.
			for (HttpCookie httpCookie : HttpCookie.parse(cookieString)) {
				cookieStore.addCookie(toClientCookie(uri, httpCookie));
			}
		}
		return cookieStore;
	}

	/** Converts a parsed cookie, defaulting domain and path from the URI. */
	private static BasicClientCookie toClientCookie(URI uri, HttpCookie httpCookie) {
		BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
		String domain = httpCookie.getDomain();
		// A missing domain or path defaults to the host of the URI and "/", so the cookie applies
		// to the whole host.
		if (domain == null) {
			domain = uri.getHost();
		}
		cookie.setDomain(domain);
		// The domain attribute makes the cookie match the host in HttpClient's default spec.
		cookie.setAttribute("domain", domain);
		String path = httpCookie.getPath();
		if (path == null) {
			path = "/";
		}
		cookie.setPath(path);
		cookie.setSecure(httpCookie.getSecure());
		// Max-Age is -1 when the string sets none, which leaves a session cookie without expiry.
		// Max-Age=3600 expires 3,600,000 ms from now, and 0 expires at once.
		if (httpCookie.getMaxAge() >= 0) {
			cookie.setExpiryDate(new java.util.Date(System.currentTimeMillis() + httpCookie.getMaxAge() * 1000));
		}
		return cookie;
	}
}

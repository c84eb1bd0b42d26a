package com.fenreren.microej.mpp.utils;

import com.fenreren.microej.mpp.Activator;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility class to manipulate network related information
 */
public class NetworkUtils {

	private static final String HTTP_VERB_HEAD = "HEAD";

	public static enum HttpStatusCodes {
		OK(200);

		private final int code;

		private HttpStatusCodes(int codeValue) {
			this.code = codeValue;
		}

		public int getCode() {
			return this.code;
		}
	}

	private NetworkUtils() {
		// Not meant to be instantiated
	}

	/**
	 * Check if an URL queried with the "HEAD" HTTP verb answers with an OK (200) response.
	 * <p>
	 * If it does, then the URL is considered as reachable.
	 *
	 * @param stringUrl
	 *            the URL to check
	 * @return true if the URL is reachable, false otherwise
	 */
	public static boolean isReachable(String stringUrl) {
		try {
			URL url = new URL(stringUrl);
			HttpURLConnection huc = (HttpURLConnection) url.openConnection();
			// HEAD asks only for the status line and headers, so no page body is downloaded just
			// to test reachability.
			huc.setRequestMethod(HTTP_VERB_HEAD);
			int responseCode = huc.getResponseCode();

			// Only an exact 200 counts; redirects such as 301 or 302 are reported as unreachable.
			if (responseCode == HttpStatusCodes.OK.getCode()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Every failure, including a malformed URL or a connection error, is logged and
			// reported as unreachable instead of thrown.
			Activator.getDefault().logError(e.getMessage(), e);
			return false;
		}
	}
}

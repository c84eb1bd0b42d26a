// Part of the replacement of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry
// serves: the line format shared by the replacement client and its TFVC stand-in server.
package com.microsoft.tfs.core.standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Answers of the TFVC stand-in server are text lines of URL-encoded fields separated by tabs.
 */
public final class TfvcProtocol {

	private TfvcProtocol() {
	}

	/**
	 * @return the fields encoded as one line, without line end
	 */
	public static String toLine(Object... fields) {
		final StringBuilder sb = new StringBuilder();
		for (final Object field : fields) {
			if (sb.length() > 0) {
				sb.append('\t');
			}
			sb.append(encode(String.valueOf(field)));
		}
		return sb.toString();
	}

	/**
	 * @return the decoded fields of a line
	 */
	public static String[] fromLine(String line) {
		final String[] fields = line.split("\t", -1);
		for (int i = 0; i < fields.length; i++) {
			fields[i] = URLDecoder.decode(fields[i], StandardCharsets.UTF_8);
		}
		return fields;
	}

	/**
	 * @return the value URL-encoded in UTF-8
	 */
	public static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}

// Part of the replacement of SAP JCo (com.sap.conn.jco), which no public registry serves: the line
// format shared by the replacement client and its RFC stand-in server.
package com.sap.conn.jco.standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Requests and answers are text lines of URL-encoded fields separated by tabs; XSTRING values are
 * Base64-encoded, other values are sent as text.
 */
public final class RfcProtocol {

	private RfcProtocol() {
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
	 * @return the decoded fields of each non-empty line of the text
	 */
	public static List<String[]> fromText(String text) {
		final List<String[]> lines = new ArrayList<>();
		for (final String line : text.split("\n")) {
			if (line.isEmpty()) {
				continue;
			}
			final String[] fields = line.split("\t", -1);
			for (int i = 0; i < fields.length; i++) {
				fields[i] = URLDecoder.decode(fields[i], StandardCharsets.UTF_8);
			}
			lines.add(fields);
		}
		return lines;
	}

	/**
	 * @return the value URL-encoded in UTF-8
	 */
	public static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * @return the text form of a value of the given ABAP type
	 */
	public static String valueToText(String type, byte[] bytes, String text) {
		return type.equals("XSTRING") ? Base64.getEncoder().encodeToString(bytes) : text;
	}

	/**
	 * @return the bytes of an XSTRING value in text form
	 */
	public static byte[] textToBytes(String text) {
		return Base64.getDecoder().decode(text);
	}
}

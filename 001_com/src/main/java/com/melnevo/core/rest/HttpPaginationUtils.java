package com.melnevo.core.rest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Utility methods for paginated REST APIs that announce further pages in the
 * "Link" header (RFC 8288), e.g. {@code <https://host/api?page=2>; rel="next"}.
 */
public class HttpPaginationUtils {

	/** Name of the header holding the links to other pages. */
	public static final String LINK_HEADER = "Link";

	/** Pattern of one link entry: the URL in angle brackets and its parameters. */
	private static final Pattern LINK_PATTERN = Pattern.compile("<([^>]*)>([^,]*)");

	/**
	 * Returns the URL of the next page as given by the "Link" header of the
	 * response or null if there is no next page.
	 */
	public static String extractNextLink(HttpResponse response) {
		// A response may carry several Link headers. The first entry with relation "next" wins.
		for (Header header : response.getHeaders(LINK_HEADER)) {
			Matcher matcher = LINK_PATTERN.matcher(header.getValue());
			while (matcher.find()) {
				if (isNextRelation(matcher.group(2))) {
					return matcher.group(1).trim();
				}
			}
		}
		return null;
	}

	/**
	 * Returns whether the link parameters (e.g. {@code ; rel="next"}) name the
	 * relation "next". A relation may list several space-separated types.
	 */
	private static boolean isNextRelation(String parameters) {
		for (String parameter : parameters.split(";")) {
			// The limit of 2 keeps any further "=" inside the value.
			String[] nameAndValue = parameter.split("=", 2);
			if (nameAndValue.length < 2 || !nameAndValue[0].trim().equalsIgnoreCase("rel")) {
				continue;
			}
			// Removing the quotes makes rel=next and rel="next" match alike. rel="prev next"
			// yields the types "prev" and "next".
			String value = nameAndValue[1].trim().replace("\"", "");
			for (String relation : value.split("\\s+")) {
				if (relation.equalsIgnoreCase("next")) {
					return true;
				}
			}
		}
		return false;
	}
}

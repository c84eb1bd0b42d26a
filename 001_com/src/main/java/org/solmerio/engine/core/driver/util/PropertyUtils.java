package org.solmerio.engine.core.driver.util;

import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;

/** Reads property files. */
public class PropertyUtils {

	/**
	 * Parses lines of the form "key = value" (or "key: value"). Empty lines and lines starting with
	 * "#" or "!" are skipped. A key may occur several times; all its values are kept in order.
	 */
	public static ListMap<String, String> parseCqProperties(List<String> lines) {
		ListMap<String, String> result = new ListMap<>();
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
				continue;
			}
			// Lines are already trimmed, so a leading separator gives an empty key.
			int separator = separatorIndex(trimmed);
			if (separator < 0) {
				// A line without separator is a key with an empty value.
				result.add(trimmed, "");
			} else {
				result.add(trimmed.substring(0, separator).trim(), trimmed.substring(separator + 1).trim());
			}
		}
		return result;
	}

	/** Returns the position of the first "=" or ":" or -1. */
	private static int separatorIndex(String line) {
		int equals = line.indexOf('=');
		int colon = line.indexOf(':');
		if (equals < 0) {
			return colon;
		}
		if (colon < 0) {
			return equals;
		}
		// The earlier separator wins, e.g. "a:b=c" gives key "a" and value "b=c".
		return Math.min(equals, colon);
	}
}

package org.solmerio.engine.commons.pattern;

import java.util.regex.Pattern;

/**
 * Include/exclude support for paths whose patterns are Ant patterns: "*" matches any characters
 * within a path segment, "?" one such character and "**" any number of segments. Backslashes
 * count as separators.
 */
public class IncludeExcludeAntPatternSupport extends IncludeExcludePatternSupportBase {

	private static final long serialVersionUID = 1L;

	@Override
	protected Pattern compile(String pattern) {
		return convertAntPattern(pattern);
	}

	@Override
	public boolean isIncluded(String path) {
		return super.isIncluded(path.replace('\\', '/'));
	}

	/** Converts an Ant pattern to a regular expression matching whole paths. */
	public static Pattern convertAntPattern(String antPattern) {
		String pattern = antPattern.replace('\\', '/');
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				regex.append("(?:.*/)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else if (c == '*') {
				regex.append("[^/]*");
				i++;
			} else if (c == '?') {
				regex.append("[^/]");
				i++;
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
				i++;
			}
		}
		if (pattern.endsWith("/")) {
			regex.append(".*");
		}
		return Pattern.compile(regex.toString());
	}
}

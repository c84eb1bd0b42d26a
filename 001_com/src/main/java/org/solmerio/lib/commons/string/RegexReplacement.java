package org.solmerio.lib.commons.string;

import java.util.regex.Pattern;

/**
 * A replacement of all matches of a regular expression given as string.
 */
public class RegexReplacement implements IRegexReplacement {

	/** The pattern whose matches are replaced. */
	private final Pattern pattern;

	/** The replacement, which may refer to groups as "$1". */
	private final String replacement;

	/** Constructor. */
	public RegexReplacement(String regex, String replacement) {
		// The regex is compiled once, so an invalid expression throws here, not when it is
		// applied.
		this.pattern = Pattern.compile(regex);
		// This is used as a Matcher replacement, so "$" and "\" are special and must be escaped to
		// appear literally.
		this.replacement = replacement;
	}

	@Override
	public Pattern getPattern() {
		return pattern;
	}

	@Override
	public String getReplacement() {
		return replacement;
	}
}

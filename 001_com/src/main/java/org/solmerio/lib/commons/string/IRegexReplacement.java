package org.solmerio.lib.commons.string;

import java.util.regex.Pattern;

/**
 * A replacement of all matches of a regular expression.
 */
public interface IRegexReplacement {

	/** Returns the pattern whose matches are replaced. */
	Pattern getPattern();

	/** Returns the replacement, which may refer to groups as "$1". */
	String getReplacement();
}

package org.solmerio.engine.commons.pattern;

import java.util.regex.Pattern;

/** Include/exclude support whose patterns are regular expressions (matched against the whole string). */
public class IncludeExcludeRegexSupport extends IncludeExcludePatternSupportBase {

	private static final long serialVersionUID = 1L;

	@Override
	protected Pattern compile(String pattern) {
		// Matching uses matches(), so "main" does not match "main-1".
		return Pattern.compile(pattern);
	}
}

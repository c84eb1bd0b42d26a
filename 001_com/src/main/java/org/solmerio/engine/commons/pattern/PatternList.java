package org.solmerio.engine.commons.pattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

/** A list of regular expressions that can be matched against strings as a whole. */
public class PatternList extends ArrayList<Pattern> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Returns whether one of the patterns matches the whole string. */
	public boolean matchesAny(String text) {
		for (Pattern pattern : this) {
			// matches() covers the whole string. An empty list matches nothing.
			if (pattern.matcher(text).matches()) {
				return true;
			}
		}
		return false;
	}
}

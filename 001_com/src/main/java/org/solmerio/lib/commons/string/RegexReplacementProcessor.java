package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a list of regex replacements in order to strings.
 */
public class RegexReplacementProcessor {

	/** The replacements in the order they are applied. */
	private final List<IRegexReplacement> replacements;

	/** Constructor. */
	public RegexReplacementProcessor(List<? extends IRegexReplacement> replacements) {
		// The list is copied, so later changes to the caller's list do not change the processing.
		this.replacements = new ArrayList<>(replacements);
	}

	/** Returns the string with all replacements applied one after another. */
	public String process(String string) {
		String result = string;
		for (IRegexReplacement replacement : replacements) {
			// Each replacement works on the output of the previous one, so the order of the list
			// matters.
			result = replacement.getPattern().matcher(result).replaceAll(replacement.getReplacement());
		}
		return result;
	}
}

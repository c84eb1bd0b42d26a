package org.solmerio.engine.commons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * Transforms strings (e.g. branch names) by regular expression replacements applied one after
 * the other. Without replacements, strings stay as they are.
 */
public class StringTransformation implements UnaryOperator<String> {

	/** The patterns of the replacements. */
	private final List<Pattern> patterns = new ArrayList<>();

	/** The replacement texts (may refer to groups as "$1"). */
	private final List<String> replacements = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param regexesAndReplacements
	 *            alternately a regular expression and its replacement.
	 */
	public StringTransformation(String... regexesAndReplacements) {
		// An odd count is rejected before any pattern is compiled.
		if (regexesAndReplacements.length % 2 != 0) {
			throw new IllegalArgumentException("Expected pairs of regular expression and replacement");
		}
		for (int i = 0; i < regexesAndReplacements.length; i += 2) {
			// Compiled once here, so an invalid expression fails in the constructor rather than in
			// apply.
			patterns.add(Pattern.compile(regexesAndReplacements[i]));
			replacements.add(regexesAndReplacements[i + 1]);
		}
	}

	/** Applies all replacements in order. */
	@Override
	public String apply(String input) {
		String result = input;
		for (int i = 0; i < patterns.size(); i++) {
			// Each replacement works on the result of the previous ones. For example, ("a", "b",
			// "b", "c") turns "a" into "c", not "b".
			result = patterns.get(i).matcher(result).replaceAll(replacements.get(i));
		}
		return result;
	}
}

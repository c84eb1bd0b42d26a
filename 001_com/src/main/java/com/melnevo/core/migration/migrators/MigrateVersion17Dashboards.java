package com.melnevo.core.migration.migrators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renames the "Environment" widget parameter to "Location filter" (the name of
 * the parameter that replaced it).
 */
public class MigrateVersion17Dashboards extends DashboardMigratorBase {

	/**
	 * The old parameter name as JSON key, possibly with escaped quotes (in XML),
	 * capitalized or in lower case.
	 */
	private static final Pattern ENVIRONMENT_KEY_PATTERN = Pattern
			.compile("(\\\\?\"|&quot;)([Ee])nvironment(\\\\?\"|&quot;)(\\s*):");

	/** Returns the content (descriptor XML or JSON) with the parameter renamed. */
	public static String renameEnvironmentParameter(String content) {
		// Only keys are matched, because the pattern requires the colon. A value "Environment"
		// stays unchanged.
		Matcher matcher = ENVIRONMENT_KEY_PATTERN.matcher(content);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String newName = "Location filter";
			// Group 2 is the first letter, so the replacement follows its case: "environment"
			// becomes "location filter".
			if (matcher.group(2).equals("e")) {
				newName = "location filter";
			}
			// quoteReplacement keeps the backslash of an escaped quote literal. Without it,
			// appendReplacement would drop that backslash.
			matcher.appendReplacement(result, Matcher.quoteReplacement(
					matcher.group(1) + newName + matcher.group(3) + matcher.group(4) + ":"));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}

package com.melnevo.core.migration.migrators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renames the "Inactive Code" budget provider of incremental assessment charts
 * to "Incremental Uncovered Code".
 */
public class MigrateVersion46Dashboards extends DashboardMigratorBase {

	/** The old name of the budget provider as JSON string, possibly with escaped quotes (in XML). */
	private static final Pattern OLD_PROVIDER_PATTERN = Pattern.compile("(\\\\?\"|&quot;)Inactive Code(\\\\?\"|&quot;)");

	/** Returns the content (descriptor XML or JSON) with the budget provider renamed. */
	public static String replaceParameterNames(String content) {
		// The groups restore the quote form that was found. Only the exact quoted name is matched,
		// so "Inactive Code Ratio" stays.
		return OLD_PROVIDER_PATTERN.matcher(content)
				.replaceAll("$1" + Matcher.quoteReplacement("Incremental Uncovered Code") + "$2");
	}
}

package com.melnevo.core.migration.migrators;

import java.util.regex.Pattern;

/**
 * Renames the number of findings metric ("number-of-findings") to "finding-count" wherever a
 * dashboard names it as JSON string (also with quotes escaped, as in the descriptor XML).
 */
public class MigrateVersion27NumberOfFindingsMetricName extends DashboardMigratorBase {

	/** The old metric name as JSON string, possibly with escaped quotes. */
	private static final Pattern OLD_METRIC_NAME_PATTERN = Pattern
			.compile("(\\\\?\"|&quot;)number-of-findings(\\\\?\"|&quot;)");

	/** Returns the content (descriptor XML or JSON) with the metric renamed. */
	public String migrate(String content) {
		// $1 and $2 restore the quote form that was found. The closing quote must follow directly,
		// so "number-of-findings-x" stays unchanged.
		return OLD_METRIC_NAME_PATTERN.matcher(content).replaceAll("$1finding-count$2");
	}
}

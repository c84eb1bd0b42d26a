package com.melnevo.core.migration.migrators;

import java.util.regex.Pattern;

/**
 * Renames the references to dashboard api parameters in widget parameter values to the names
 * with the "Parameters." prefix, e.g. {@code ${project}} to {@code ${Parameters.project}}.
 * References that have the prefix already stay as they are.
 */
public class MigrateVersion29Dashboards extends DashboardMigratorBase {

	/** A parameter reference without the prefix. */
	private static final Pattern UNPREFIXED_REFERENCE_PATTERN = Pattern.compile("\\$\\{(?!Parameters\\.)([^}]+)\\}");

	/** Returns the content (descriptor XML or JSON) with the references renamed. */
	public static String replaceParameterNames(String content) {
		// In the replacement, \\$ gives a literal dollar sign. The lookahead skips references that
		// already have the prefix, so running this twice changes nothing. An empty ${} is not
		// matched.
		return UNPREFIXED_REFERENCE_PATTERN.matcher(content).replaceAll("\\${Parameters.$1}");
	}
}

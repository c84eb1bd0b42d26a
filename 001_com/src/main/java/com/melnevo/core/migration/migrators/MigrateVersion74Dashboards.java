package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;

/**
 * Removes the "Hide Findings Created Before" parameter, which the findings list
 * widget no longer has, from all widgets of a dashboard.
 */
public class MigrateVersion74Dashboards extends DashboardMigratorBase {

	/** Name of the removed parameter. */
	private static final String HIDE_FINDINGS_CREATED_BEFORE_PARAMETER = "Hide Findings Created Before";

	/** Returns the dashboard JSON without the removed parameter. */
	public static String removeHideFindingsCreatedBeforeStartParameter(String json) throws MigrationException {
		// The parameter is removed from every widget, whatever its id, in any spelling. Unreadable
		// JSON throws.
		return migrateWidgets(json, widget -> {
			String name = findParameterName(widget, HIDE_FINDINGS_CREATED_BEFORE_PARAMETER);
			if (name != null) {
				widget.remove(name);
			}
		});
	}
}

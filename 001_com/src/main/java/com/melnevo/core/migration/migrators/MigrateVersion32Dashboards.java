package com.melnevo.core.migration.migrators;

import java.util.function.UnaryOperator;

/**
 * Renames the option of the trend widgets that toggles the trend details on and off from "Show
 * Details" to "Show Trend Details".
 */
public class MigrateVersion32Dashboards extends DashboardWidgetMigratorBase {

	/** Returns the dashboard (descriptor XML or JSON) with the option renamed. */
	public static String changeShowDetailsOption(String content) {
		// This applies to both trend widget ids. A lower-case "show details" becomes "show trend
		// details". Widgets without the option stay unchanged.
		return migrateWidgetsLeniently(content,
				widget -> replaceParameter(widget, "Show Details", "Show Trend Details", UnaryOperator.identity()),
				"trend", "trend-list");
	}
}

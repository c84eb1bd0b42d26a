package com.melnevo.core.migration.migrators;

/**
 * Updates the trend widget: its "Trend" parameter, in the old format a number of days (e.g.
 * {@code 30}), becomes a time span text of days (e.g. {@code "30d"}), as for the trend-list widget
 * in {@link MigrateVersion5Dashboards}.
 */
public class MigrateVersion6Dashboards extends DashboardWidgetMigratorBase {

	/** Id of the trend widget. */
	private static final String TREND_WIDGET_ID = "trend";

	/** Returns the dashboard (descriptor XML or JSON) with the trend in the new format. */
	public static String replaceOldTrendFormat(String content) {
		// This reuses the trend-list step of version 5, so changing that step changes both
		// migrations.
		return migrateWidgetsLeniently(content, MigrateVersion5Dashboards::replaceOldTrendFormat, TREND_WIDGET_ID);
	}
}

package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

/**
 * Updates the trend-list widget: its "Trend" parameter, in the old format a number of days (e.g.
 * {@code 30}), becomes a time span text of days (e.g. {@code "30d"}).
 */
public class MigrateVersion5Dashboards extends DashboardWidgetMigratorBase {

	/** Id of the trend list widget. */
	private static final String TREND_LIST_WIDGET_ID = "trend-list";

	/** Returns the dashboard (descriptor XML or JSON) with the trend in the new format. */
	public static String replaceOldTrendFormat(String content) {
		// This method reference resolves to the ObjectNode overload, which is also used by the
		// trend widget migration.
		return migrateWidgetsLeniently(content, MigrateVersion5Dashboards::replaceOldTrendFormat,
				TREND_LIST_WIDGET_ID);
	}

	/**
	 * Replaces a trend given as number of days by the time span text (for the trend widgets of
	 * this and later versions).
	 */
	static void replaceOldTrendFormat(ObjectNode widget) {
		String name = findParameterName(widget, "Trend");
		// Text values such as "30d" stay, so running this twice does no harm. asLong truncates, so
		// 7.5 gives "7d".
		if (name != null && widget.get(name).isNumber()) {
			widget.set(name, TextNode.valueOf(widget.get(name).asLong() + "d"));
		}
	}
}

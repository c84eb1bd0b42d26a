package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Locale;

/**
 * Updates the findings summary widgets to the ids of the new grouping selectors: the parameter
 * "Group By" becomes "Grouping", and its value, in the old format the label of the grouping (e.g.
 * {@code "Finding Category"}), becomes the id of the grouping selector (lower case, words joined by
 * "-", e.g. {@code "finding-category"}).
 */
public class MigrateVersion8Dashboards extends DashboardWidgetMigratorBase {

	/** Id of the findings summary widget. */
	private static final String FINDINGS_SUMMARY_WIDGET_ID = "findings-summary-table";

	/** Returns the dashboard (descriptor XML or JSON) with the findings summary widgets updated. */
	public static String updateFindingsSummaryWidgets(String content) {
		// Trimming comes first so the edges get no dash, then each run of whitespace becomes one
		// dash. For example, " Finding  Category " gives "finding-category". Lower-case "group by"
		// becomes "grouping".
		return migrateWidgetsLeniently(content, widget -> replaceParameter(widget, "Group By", "Grouping",
				value -> TextNode.valueOf(value.asText().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "-"))),
				FINDINGS_SUMMARY_WIDGET_ID);
	}
}

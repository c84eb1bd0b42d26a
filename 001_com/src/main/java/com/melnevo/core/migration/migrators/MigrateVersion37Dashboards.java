package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Replaces the "Text Size" parameter of the label widgets (a font size) with the "Text Format"
 * parameter, an object that holds the size: {@code "Text Size": 14} becomes {@code "Text Format":
 * {"size": 14}}.
 */
public class MigrateVersion37Dashboards extends DashboardWidgetMigratorBase {

	/** Returns the dashboard (descriptor XML or JSON) with the label widgets updated. */
	public static String updateLabelWidgetParameters(String content) {
		// The value moves into "size" unchanged, whatever its type: "Text Size": 14 becomes "Text
		// Format": {"size": 14}. The key "size" is always lower case.
		return migrateWidgetsLeniently(content, widget -> replaceParameter(widget, "Text Size", "Text Format", value -> {
			ObjectNode format = JsonNodeFactory.instance.objectNode();
			format.set("size", value);
			return format;
		}), MigrateVersion34Dashboards.LABEL_WIDGET_ID);
	}
}

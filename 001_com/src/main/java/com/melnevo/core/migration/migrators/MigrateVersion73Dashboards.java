package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;

/**
 * Repairs the "Additional Paths" parameters of the widgets: each entry (an object like the value
 * of the "Path" parameter, {@code {"project": ..., "path": ...}}) that lacks the property
 * "project" or "path" gets it with an empty text.
 */
public class MigrateVersion73Dashboards extends DashboardMigratorBase {

	/** Name of the repaired parameter. */
	private static final String ADDITIONAL_PATHS_PARAMETER = "Additional Paths";

	/** The properties of a path. */
	private static final String[] PATH_PROPERTIES = { "project", "path" };

	/** Returns the dashboard JSON with the additional paths repaired. */
	public static String repairAdditionalPathsParameter(String json) throws MigrationException {
		return migrateWidgets(json, widget -> {
			String name = findParameterName(widget, ADDITIONAL_PATHS_PARAMETER);
			// If the parameter is missing or is not a list, the widget stays unchanged.
			if (name == null || !widget.get(name).isArray()) {
				return;
			}
			for (JsonNode path : widget.get(name)) {
				// Entries that are not objects, such as text or null, stay. The cast below relies
				// on this check.
				if (!path.isObject()) {
					continue;
				}
				for (String property : PATH_PROPERTIES) {
					// has is also true for an explicit null, so "project": null stays null.
					// Present values are never overwritten.
					if (!path.has(property)) {
						((ObjectNode) path).put(property, "");
					}
				}
			}
		});
	}
}

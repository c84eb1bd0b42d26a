package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.TextNode;
import com.melnevo.core.migration.MigrationException;

/**
 * Updates the parameters of the findings list and findings summary widgets, as the traffic light
 * concept is deprecated: the parameter "Color" (the traffic light colors of the findings shown,
 * one color or a list) becomes "Severity", with "RED" as "ERROR" and "YELLOW" as "WARNING" (other
 * values stay).
 */
public class MigrateVersion38Dashboards extends DashboardWidgetMigratorBase {

	/** Returns the migrated dashboard JSON. */
	public String migrateDescriptorJSON(String json) throws MigrationException {
		// Widgets are filtered by id here, not through the lenient helper, so unreadable JSON
		// throws.
		return migrateWidgets(json, widget -> {
			if (hasWidgetId(widget, "findings-list", "findings-summary-table")) {
				replaceParameter(widget, "Color", "Severity",
						MigrateVersion38Dashboards::toSeverities);
			}
		});
	}

	/** Returns the migrated descriptor XML. */
	public static String migrateXml(String xml) throws MigrationException {
		// The XML variant runs the same JSON migration on the JSON inside the descriptor.
		return migrateJsonInDescriptorXml(xml, new MigrateVersion38Dashboards()::migrateDescriptorJSON);
	}

	/** Returns the severities of the given color or list of colors. */
	private static JsonNode toSeverities(JsonNode colors) {
		// Lists are converted element by element and recursively: ["RED", "GREEN"] becomes
		// ["ERROR", "GREEN"].
		if (colors.isArray()) {
			ArrayNode severities = JsonNodeFactory.instance.arrayNode();
			colors.forEach(color -> severities.add(toSeverities(color)));
			return severities;
		}
		// Numbers, booleans, null and objects are kept as they are.
		if (!colors.isTextual()) {
			return colors;
		}
		// The match is case-sensitive, so "red" stays "red".
		switch (colors.asText()) {
		case "RED":
			return TextNode.valueOf("ERROR");
		case "YELLOW":
			return TextNode.valueOf("WARNING");
		default:
			return colors;
		}
	}
}

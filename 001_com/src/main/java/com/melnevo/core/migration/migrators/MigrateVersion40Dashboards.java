package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Updates the values of all time parameters of the widgets (the parameters named "Baseline" or
 * ending in " Time" or " Date", ignoring case) to the new format, an object of type and value: a
 * timestamp (number, in milliseconds) becomes {@code {"type": "timestamp", "value": <timestamp>}},
 * a baseline name (text) becomes {@code {"type": "baseline", "value": <name>}}. Values that are
 * objects or null already stay.
 */
public class MigrateVersion40Dashboards extends DashboardMigratorBase {

	/** Returns the dashboard JSON with the time parameter values in the new format. */
	public static String updateTimeParameterValueFormat(String json) throws MigrationException {
		// This applies to all widgets regardless of id, and unreadable JSON throws.
		return migrateWidgets(json, widget -> {
			List<String> timeParameters = new ArrayList<>();
			// Names are collected before any value is replaced, so the widget is not changed while
			// its field names are iterated.
			widget.fieldNames().forEachRemaining(name -> {
				if (isTimeParameter(name)) {
					timeParameters.add(name);
				}
			});
			for (String name : timeParameters) {
				JsonNode value = widget.get(name);
				// Objects and null stay, so running this twice does not wrap values again.
				// Booleans and arrays also stay.
				if (value.isNumber()) {
					widget.set(name, createTimeValue("timestamp", value));
				} else if (value.isTextual()) {
					widget.set(name, createTimeValue("baseline", value));
				}
			}
		});
	}

	/** Returns whether the parameter of the given name holds a point in time. */
	private static boolean isTimeParameter(String name) {
		String lowerCaseName = name.toLowerCase(Locale.ROOT);
		// The space is required. "Baseline Date" and "start time" match, while "Update" and a bare
		// "Time" do not.
		return lowerCaseName.equals("baseline") || lowerCaseName.endsWith(" time") || lowerCaseName.endsWith(" date");
	}

	/** Returns the time value of the new format. */
	private static ObjectNode createTimeValue(String type, JsonNode value) {
		// For example, ("timestamp", 1500000000000) gives {"type": "timestamp", "value":
		// 1500000000000}. The value node is reused.
		ObjectNode timeValue = JsonNodeFactory.instance.objectNode();
		timeValue.put("type", type);
		timeValue.set("value", value);
		return timeValue;
	}
}

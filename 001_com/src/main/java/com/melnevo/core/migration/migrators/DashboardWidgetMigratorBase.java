package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class of the dashboard migrations that change the parameters of the widgets of certain
 * types (by their {@value #WIDGET_ID_KEY}) in a dashboard given as descriptor XML or as JSON (see
 * {@link DashboardMigratorBase}). Parameter names are matched ignoring case; a renamed parameter
 * keeps the lower-case spelling if it had it.
 */
abstract class DashboardWidgetMigratorBase extends DashboardMigratorBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Applies the migration to the widgets with one of the given ids (to all widgets if no id is
	 * given). Content that is no readable dashboard is returned unchanged.
	 */
	protected static String migrateWidgetsLeniently(String content, Consumer<ObjectNode> widgetMigration,
			String... widgetIds) {
		// A dashboard that cannot be read or written raises a MigrationException. It is caught
		// here, so one such dashboard does not stop the whole migration; it is logged and kept
		// exactly as given.
		try {
			return migrateXmlOrJson(content, json -> migrateWidgets(json, widget -> {
				// With no ids, every widget is migrated. Otherwise a widget is migrated only if it
				// carries one of the given ids.
				if (widgetIds.length == 0 || hasWidgetId(widget, widgetIds)) {
					widgetMigration.accept(widget);
				}
			}));
		} catch (MigrationException e) {
			LOGGER.warn("Dashboard left unmigrated, its content could not be read: " + e.getMessage(), e);
			return content;
		}
	}

	/** Returns whether the widget has one of the given ids. */
	protected static boolean hasWidgetId(ObjectNode widget, String... widgetIds) {
		// A widget without the id key matches no id at all.
		JsonNode widgetId = widget.get(WIDGET_ID_KEY);
		if (widgetId == null) {
			return false;
		}
		for (String id : widgetIds) {
			// Ids are compared exactly and case-sensitively against the id as text, so a numeric
			// id 5 matches "5".
			if (id.equals(widgetId.asText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the parameter (if present) by the new parameter with the converted value. Returns
	 * whether the widget had the parameter.
	 */
	protected static boolean replaceParameter(ObjectNode widget, String oldName, String newName,
			UnaryOperator<JsonNode> valueConversion) {
		// If the parameter is absent, the widget is not changed at all.
		String name = findParameterName(widget, oldName);
		if (name == null) {
			return false;
		}
		// The old entry is removed before the new one is set. Renaming to the same name therefore
		// keeps the converted value instead of dropping it.
		JsonNode value = widget.remove(name);
		// A lower-case first letter lowers the whole new name. For example, "show details" becomes
		// "show trend details". The isEmpty check guards charAt.
		if (!name.isEmpty() && Character.isLowerCase(name.charAt(0))) {
			newName = newName.toLowerCase(Locale.ROOT);
		}
		widget.set(newName, valueConversion.apply(value));
		return true;
	}
}

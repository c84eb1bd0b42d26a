package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

/**
 * Migrates the findings list widgets from the inline selection parameters to the dropdown
 * parameter "Findings Selection": the boolean parameters "Show Added Findings", "Show Removed
 * Findings" and "Show Findings In Changed Code" are removed, and the dropdown gets the value of the
 * first one that is true ("added", "removed" or "in-changed-code"), else "all".
 */
public class MigrateVersion14Dashboards extends DashboardWidgetMigratorBase {

	/** Id of the findings list widget. */
	private static final String FINDINGS_LIST_WIDGET_ID = "findings-list";

	/** Name of the dropdown parameter. */
	private static final String SELECTION_PARAMETER = "Findings Selection";

	/** The inline parameters and the dropdown values they stand for, in order of precedence. */
	private static final String[][] INLINE_PARAMETERS = { { "Show Added Findings", "added" },
			{ "Show Removed Findings", "removed" }, { "Show Findings In Changed Code", "in-changed-code" } };

	/** Returns the dashboard (descriptor XML or JSON) with the findings lists migrated. */
	public String migrate(String content) {
		return migrateWidgetsLeniently(content, MigrateVersion14Dashboards::migrateSelection, FINDINGS_LIST_WIDGET_ID);
	}

	/** Replaces the inline selection parameters of the widget by the dropdown parameter. */
	private static void migrateSelection(ObjectNode widget) {
		String selection = null;
		boolean hasInlineParameter = false;
		// All three inline parameters are removed, even after a selection is found. The array
		// order gives precedence: if added and removed are both true, the result is "added".
		for (String[] inlineParameter : INLINE_PARAMETERS) {
			String name = findParameterName(widget, inlineParameter[0]);
			if (name == null) {
				continue;
			}
			hasInlineParameter = true;
			JsonNode value = widget.remove(name);
			// Jackson's asBoolean also reads the text "true" and nonzero numbers as true. Missing
			// or other values count as false.
			if (selection == null && value.asBoolean()) {
				selection = inlineParameter[1];
			}
		}
		// A widget with no inline parameter is left alone, so an existing dropdown value is not
		// overwritten with "all".
		if (hasInlineParameter) {
			// If inline parameters were present but none was true, the dropdown gets "all".
			widget.set(SELECTION_PARAMETER, TextNode.valueOf(selection == null ? "all" : selection));
		}
	}
}

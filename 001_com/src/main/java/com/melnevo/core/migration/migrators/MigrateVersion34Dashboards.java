package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates the label widgets: adds the parameter "Show Text" (true) where it is missing, and turns
 * the negated parameters that control what is shown ("Hide Color", "Hide Border", ... : "Hide
 * &lt;X&gt;") into "Show &lt;X&gt;" with the negated value.
 */
public class MigrateVersion34Dashboards extends DashboardWidgetMigratorBase {

	/** Id of the label widget. */
	static final String LABEL_WIDGET_ID = "label";

	/** Name of the show-text parameter. */
	private static final String SHOW_TEXT_PARAMETER = "Show Text";

	/** Prefix of the old negated parameters. */
	private static final String HIDE_PREFIX = "hide ";

	/** Returns the dashboard (descriptor XML or JSON) with the label widgets updated. */
	public static String updateLabelWidgetParameters(String content) {
		return migrateWidgetsLeniently(content, MigrateVersion34Dashboards::updateParameters, LABEL_WIDGET_ID);
	}

	/** Updates the parameters of a label widget. */
	private static void updateParameters(ObjectNode widget) {
		List<String> hideParameters = new ArrayList<>();
		// Names are collected first so that the widget is not changed while its field names are
		// iterated.
		widget.fieldNames().forEachRemaining(name -> {
			if (name.toLowerCase(java.util.Locale.ROOT).startsWith(HIDE_PREFIX)) {
				hideParameters.add(name);
			}
		});
		for (String name : hideParameters) {
			// The rest of the name keeps its spelling. "hide border" gives "Show border", which
			// replaceParameter lowers to "show border".
			String shown = name.substring(HIDE_PREFIX.length());
			// A null or non-boolean value counts as false and so becomes "Show" true.
			replaceParameter(widget, name, "Show " + shown, value -> BooleanNode.valueOf(!value.asBoolean()));
		}
		// This check comes after the renames. A former "Hide Text" keeps its negated value and is
		// not overwritten with true.
		if (findParameterName(widget, SHOW_TEXT_PARAMETER) == null) {
			widget.set(SHOW_TEXT_PARAMETER, BooleanNode.TRUE);
		}
	}
}

package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnevo.core.migration.MigrationException;

/**
 * Updates the metrics filter configuration of the widgets in a dashboard descriptor XML: the
 * parameter "Metrics Filter", in the old format a text of comma-separated metric names (e.g.
 * {@code "LOC, finding-count"}), becomes the list of the metric names ({@code ["LOC",
 * "finding-count"]}).
 */
public class MigrateVersion30Dashboards extends DashboardWidgetMigratorBase {

	/** Name of the metrics filter parameter. */
	private static final String METRICS_FILTER_PARAMETER = "Metrics Filter";

	/** Returns the migrated descriptor XML. Fails for malformed XML or dashboard JSON. */
	public static String updateMetricsFilterConfigurationFromXML(String xml) throws MigrationException {
		// Unlike the lenient variant, malformed content throws here instead of being returned
		// unchanged.
		return migrateJsonInDescriptorXml(xml, json -> migrateWidgets(json, widget -> {
			String name = findParameterName(widget, METRICS_FILTER_PARAMETER);
			// Values that are already lists, or are not text, stay as they are, so running this
			// twice does no harm. The name keeps its found spelling.
			if (name != null && widget.get(name).isTextual()) {
				widget.set(name, toMetricList(widget.get(name)));
			}
		}));
	}

	/** Returns the list of the (trimmed, non-empty) metric names of the comma-separated text. */
	private static ArrayNode toMetricList(JsonNode metricsText) {
		ArrayNode metrics = JsonNodeFactory.instance.arrayNode();
		// Blank pieces from ",," or a trailing comma are skipped, and a blank text gives an empty
		// list. For example, " LOC , finding-count" gives ["LOC", "finding-count"].
		for (String metric : metricsText.asText().split(",")) {
			if (!metric.trim().isEmpty()) {
				metrics.add(metric.trim());
			}
		}
		return metrics;
	}
}

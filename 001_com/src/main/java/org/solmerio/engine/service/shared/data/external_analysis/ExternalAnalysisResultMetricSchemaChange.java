/*
 * Wraps a list of metric schema change entries so it can be stored and retrieved as an external
 * analysis result.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** Encapsulates changes of the metric schema. */
public class ExternalAnalysisResultMetricSchemaChange extends ExternalAnalysisResult<List<MetricSchemaChangeEntry>> {

	private static final long serialVersionUID = 1L;

	/** The data of the result. */
	private final List<MetricSchemaChangeEntry> metricChanges;

	/** Constructor. */
	public ExternalAnalysisResultMetricSchemaChange(List<MetricSchemaChangeEntry> metricChanges) {
		// Keeps the caller's list itself, with no copy or null check, so later edits to that list
		// show through getData.
		this.metricChanges = metricChanges;
	}

	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return metricChanges;
	}
}

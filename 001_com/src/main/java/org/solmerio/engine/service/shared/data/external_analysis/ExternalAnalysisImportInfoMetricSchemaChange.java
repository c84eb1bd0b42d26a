package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Result of {@link EExternalAnalysis#METRIC_SCHEMA_CHANGE} analysis. */
public class ExternalAnalysisImportInfoMetricSchemaChange extends ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/** Label for {@link #getData()}. */
	private static final String METRIC_CHANGES_PROPERTY = "metricChanges";

	/**
	 * The actual metric schema change requests. This list of entries is immutable and
	 * will not be modified.
	 */
	@JsonProperty(METRIC_CHANGES_PROPERTY)
	private final List<MetricSchemaChangeEntry> metricChanges;

	/** The uniform path used for metric schema changes. See {@link #getUniformPath()}. */
	private static final String METRIC_SCHEMA_CHANGE_UNIFORM_PATH = "metric-schema-change";

	/** Constructor needs to be public for usage with Jackson. */
	@JsonCreator
	public ExternalAnalysisImportInfoMetricSchemaChange(
			@JsonProperty(METRIC_CHANGES_PROPERTY) List<MetricSchemaChangeEntry> metricChanges) {
		// The uniform path is fixed, so every instance shares it and none is read from JSON.
		super(METRIC_SCHEMA_CHANGE_UNIFORM_PATH);

		// The list is copied, so later changes to the caller's list do not reach this object. A
		// null list fails here.
		this.metricChanges = new ArrayList<>(metricChanges);
	}

	/** {@inheritDoc} */
	@Override
	public List<MetricSchemaChangeEntry> getData() {
		// Callers get a read-only view, which keeps the internal list unchanged.
		return CollectionUtils.asUnmodifiable(metricChanges);
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultMetricSchemaChange createAnalysisResult() {
		// The result receives the internal list itself, not the read-only view from getData().
		return new ExternalAnalysisResultMetricSchemaChange(metricChanges);
	}
}

package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The top level (other than {@link #uniformPath}) is a sorted map, with paths from the
 * "metrics" subsection as keys. Its values are the actual declared metrics. The values
 * must either be of type {@link Serializable} or a list of serializable objects.
 */
public class ExternalAnalysisImportInfoMetrics extends ExternalAnalysisImportInfo<PairList<String, Serializable>> {

	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/** Label for {@link #getData()}. */
	private static final String METRICS_PROPERTY = "metrics";

	/**
	 * The top level is a sorted map, with paths from the "metrics" subsection as
	 * keys. Its values are the actual declared metrics. The values must either be
	 * of type {@link Serializable} or a list of serializable objects.
	 */
	@JsonProperty(METRICS_PROPERTY)
	private final PairList<String, Serializable> metrics;

	/** Constructor needs to be public for usage with Jackson. */
	@JsonCreator
	public ExternalAnalysisImportInfoMetrics(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(METRICS_PROPERTY) PairList<String, Serializable> metrics) {

		super(uniformPath);
		// The pair list is copied, so changes the caller makes afterwards are not seen here.
		this.metrics = new PairList<>(metrics);
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, Serializable> getData() {
		// This returns the internal list, not a copy, so changes made through it also show up in
		// later createAnalysisResult() calls.
		return metrics;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultMetrics createAnalysisResult() {
		return new ExternalAnalysisResultMetrics(metrics);
	}
}

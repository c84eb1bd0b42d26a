package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;
import org.solmerio.lib.commons.collections.PairList;

/** Encapsulates metric values by metric id. */
public class ExternalAnalysisResultMetrics extends ExternalAnalysisResult<PairList<String, Serializable>> {

	private static final long serialVersionUID = 1L;

	/** The data of the result. */
	private final PairList<String, Serializable> metrics;

	/** Constructor. */
	public ExternalAnalysisResultMetrics(PairList<String, Serializable> metrics) {
		// Kept as given, not copied. Values are typed Serializable so they can be stored with the
		// serialized result.
		this.metrics = metrics;
	}

	@Override
	public PairList<String, Serializable> getData() {
		return metrics;
	}
}

/*
 * Wraps a pair list of metric names and serializable values as a migrated result. The reference is
 * held as given, without copying or reordering.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48PairList;

import java.io.Serializable;

public class MigratedV48ExternalAnalysisResultMetrics extends MigratedV48ExternalAnalysisResult<V48PairList<String, Serializable>> {
	private static final long serialVersionUID = 1L;
	private V48PairList<String, Serializable> metrics;

	public MigratedV48ExternalAnalysisResultMetrics(V48PairList<String, Serializable> metrics) {
		this.metrics = metrics;
	}
}

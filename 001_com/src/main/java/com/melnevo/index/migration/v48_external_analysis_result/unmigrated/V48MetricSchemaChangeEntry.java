package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Storage version 48 shape of a metric schema change: metric id, analysis group and metric
 * definition.
 */
public class V48MetricSchemaChangeEntry implements Serializable {

	/**
	 * The migration sorts entries by their text, so toString must only depend on the fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the metric of this entry */
	private String metricId;

	/** The name of the corresponding analysis group */
	private String analysisGroup;

	/** Corresponding metric definition in the metric directory of the external data */
	private V48MetricDirectorySchemaEntry metricDefinition;

	/** Returns metric id, analysis group and definition as text. */
	@Override
	public String toString() {
		// The definition is embedded through its own toString, so its text, which omits the
		// description, is part of this one and of any ordering on it.
		return "MetricSchemaChangeEntry [metricId=" + metricId + ", analysisGroup=" + analysisGroup
				+ ", metricDirectoryEntry=" + metricDefinition + "]";
	}
}

package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/**
 * An enum describing possible metric data types.
 */
public enum V48EMetricValueType {

	/** A numeric value, e.g. 3 (line of code), 43.1 (percentage value) */
	NUMERIC,
	/** A timestamp value. */
	TIMESTAMP,
	/** An assessment value, e.g. red, green, yellow, orange. */
	ASSESSMENT,
	/** A set of counters, each one describing some countable feature. */
	COUNTER_SET
}

package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/** Probe capturing how often the statement on this probe's line was executed. */
public class V48SimpleStatementCoverageProbe extends V48CoverageProbeBase {

	/**
	 * Adds only the execution count to the line of the base probe.
	 */
	private static final long serialVersionUID = 1L;

	/** How often this probe's line was executed. */
	private int executionCount;
}

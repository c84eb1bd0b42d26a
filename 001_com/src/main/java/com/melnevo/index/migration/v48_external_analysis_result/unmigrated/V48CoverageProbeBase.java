package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/** Base class for coverage probes representing results reported by code coverage collectors. */
public abstract class V48CoverageProbeBase implements Serializable {

	/**
	 * Common base of coverage probes; line is package-private so subclasses in this package share
	 * it.
	 */
	private static final long serialVersionUID = 1L;

	/** Defines one line for this coverage probe. */
	int line;
}

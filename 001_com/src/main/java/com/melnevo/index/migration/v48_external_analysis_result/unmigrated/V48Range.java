package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Storage version 48 shape of a numeric range, used for covered line ranges. Both borders are
 * inclusive.
 */
public class V48Range implements Serializable {

	/**
	 * Read by the v66 and v78 migrations too; changing this breaks reading stored ranges.
	 */
	private static final long serialVersionUID = 1L;

	/** The lower border. */
	public double lower;

	/** The upper border. */
	public double upper;
}

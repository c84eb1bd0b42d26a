package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Storage version 48 shape of line coverage of a single file.
 */
public class V48LineCoverageInfo implements Serializable {

	/**
	 * Line sets start empty, never null; the UID must match the stored one.
	 */
	private static final long serialVersionUID = 1L;

	/** Lines that are fully covered. */
	private final Set<Integer> fullyCoveredLines = new HashSet<>();

	/** Lines that are partially covered. */
	private final Set<Integer> partiallyCoveredLines = new HashSet<>();

	/** Lines that are coverable but not covered. */
	private final Set<Integer> uncoveredLines = new HashSet<>();

	/** Time at which the coverage was recorded. */
	private long timestamp;

	/** Whether coverage was recorded with method accuracy only. */
	private boolean methodAccurate;
}

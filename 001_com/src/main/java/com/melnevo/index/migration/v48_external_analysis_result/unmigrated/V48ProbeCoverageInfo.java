package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage version 48 shape of probe based coverage of a single file.
 */
public class V48ProbeCoverageInfo implements Serializable {

	/**
	 * The probe list starts empty rather than null; the UID must match the stored one.
	 */
	private static final long serialVersionUID = 1L;

	/** Whether coverage was recorded with method accuracy only. */
	private boolean methodAccurate;

	/** The coverage probes of the file. */
	private final List<V48CoverageProbeBase> probes = new ArrayList<>();

	/** Time at which the coverage was recorded. */
	private long timestamp = -1;
}

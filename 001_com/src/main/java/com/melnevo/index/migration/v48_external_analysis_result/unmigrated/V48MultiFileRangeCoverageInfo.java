package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Storage version 48 shape of coverage spanning several files, kept as covered line ranges per
 * file. The v66 migration turns the ranges into line lists.
 */
public class V48MultiFileRangeCoverageInfo implements Serializable {

	/**
	 * Must match the stored stream's UID, or the mapped class fails to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** In this map we store for each file, the covered line ranges. */
	public final Map<String, List<V48Range>> uniformPathToRanges = new HashMap<>();

	/** Time at which the execution was performed */
	public long timestamp;
}

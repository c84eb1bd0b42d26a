package com.melnevo.index.migration.v66_multifilerangecoverage.migrated;

import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Migrated v66 representation of the multi-file range coverage info.
 */
public class MigratedV66MultiFileRangeCoverageInfo implements Serializable {

	/**
	 * Must match the stored stream's UID, or the mapped class fails to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** In this map we store for each file, the covered line ranges. */
	public final Map<String, V66IntList> uniformPathToRanges = new HashMap<>();

	/** Time at which the execution was performed */
	public long timestamp;

	/** Constructor */
	public MigratedV66MultiFileRangeCoverageInfo(long timestamp) {
		// Copied unchanged into the v78 info by the migration.
		this.timestamp = timestamp;
	}

	/** Sets the line coverage for the given file. */
	public void setLineCoverage(String uniformPath, V66IntList lines) {
		// A second call for the same path replaces the earlier ranges.
		uniformPathToRanges.put(uniformPath, lines);
	}
}

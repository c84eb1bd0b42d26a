/*
 * Wraps index findings as a migrated result. The wrapper keeps its own copy of the list, sorted by
 * location string, then type ID, then message.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48IndexFinding;

import java.util.ArrayList;
import java.util.List;

public class MigratedV48ExternalAnalysisResultFindings
		extends MigratedV48ExternalAnalysisResult<List<V48IndexFinding>> {
	private static final long serialVersionUID = 1L;
	private final List<V48IndexFinding> findings;

	public MigratedV48ExternalAnalysisResultFindings(List<V48IndexFinding> findings) {
		// Copying before sorting leaves the caller's list in its original order, and a null list
		// throws NullPointerException here.
		this.findings = new ArrayList<>(findings);
		this.findings.sort(V48IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
	}
}

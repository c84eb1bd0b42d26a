/*
 * Wraps a list of issues as a migrated result. Unlike the findings wrapper, it keeps the caller's
 * list object itself, neither copied nor sorted.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MelnevoIssue;

import java.util.List;

public class MigratedV48ExternalAnalysisResultIssues
		extends MigratedV48ExternalAnalysisResult<List<V48MelnevoIssue>> {
	private static final long serialVersionUID = 1L;
	private final List<V48MelnevoIssue> issues;

	public MigratedV48ExternalAnalysisResultIssues(List<V48MelnevoIssue> issues) {
		this.issues = issues;
	}
}

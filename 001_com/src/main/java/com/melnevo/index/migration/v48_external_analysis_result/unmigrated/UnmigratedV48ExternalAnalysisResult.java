/*
 * Holds an unmigrated external analysis result, with one public field per result kind. Each
 * field's type matches the constructor argument of one migrated wrapper, such as the findings,
 * coverage, metrics or test execution wrappers.
 */
package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class UnmigratedV48ExternalAnalysisResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<V48IndexFinding> findings;

	public V48LineCoverageInfo coverageInfo;

	public V48ProbeCoverageInfo coverageProbeInfo;

	public V48MultiFileRangeCoverageInfo multiFileRangeCoverageInfo;

	public V48TestDetails testDetails;

	public V48PairList<String, Serializable> metrics;

	public V48ExternalProcessStepInfo processInfo;

	/**
	 * Any Set implementation fits here; the library-types wrapper copies it into a sorted TreeSet.
	 */
	public Set<String> libraryTypes;

	public V48ExternalDependencyInfo dependencyInfo;

	public List<V48MetricSchemaChangeEntry> metricSchemaChanges;

	/** Contains the execution of a single test case. */
	public V48TestExecution testExecution;
}

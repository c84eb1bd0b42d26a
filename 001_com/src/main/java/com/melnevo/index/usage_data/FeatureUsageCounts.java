package com.melnevo.index.usage_data;

/** How many architectures, issue metrics and projects with external data the instance has. */
public class FeatureUsageCounts {

	/** Number of architectures over all projects. */
	private final int architectures;

	/** Number of issue metrics over all projects. */
	private final int issueMetrics;

	/** Number of projects with non-code metrics. */
	private final int projectsWithNonCodeMetrics;

	/** Number of projects with test results. */
	private final int projectsWithTestResults;

	/** Number of projects with test coverage. */
	private final int projectsWithTestCoverage;

	/** Constructor */
	public FeatureUsageCounts(int architectures, int issueMetrics, int projectsWithNonCodeMetrics,
			int projectsWithTestResults, int projectsWithTestCoverage) {
		// All five parameters are ints, so a swapped argument order compiles unnoticed; callers
		// must follow the parameter order, and values are kept as given.
		this.architectures = architectures;
		this.issueMetrics = issueMetrics;
		this.projectsWithNonCodeMetrics = projectsWithNonCodeMetrics;
		this.projectsWithTestResults = projectsWithTestResults;
		this.projectsWithTestCoverage = projectsWithTestCoverage;
	}
}

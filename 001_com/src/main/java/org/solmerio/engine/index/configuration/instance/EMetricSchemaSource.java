package org.solmerio.engine.index.configuration.instance;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The metric schema a metric of a uniform path is taken from. */
public enum EMetricSchemaSource {

	/** Metrics of code. */
	CODE_METRICS,

	/** Metrics of non-code artifacts. */
	NON_CODE_METRICS,

	/** Metrics of test executions. */
	TEST_EXECUTION_METRICS,

	/** Metrics of issues. */
	ISSUE_METRICS;

	/** Returns the source for a uniform path, determined by its first segment. */
	public static EMetricSchemaSource determineFromSubPath(String subPath) {
		// A null path means no restriction and falls back to code metrics.
		if (subPath == null) {
			return CODE_METRICS;
		}
		String firstSegment = subPath;
		// Only the part before the first separator is compared, so a path of just the prefix
		// matches too; prefixes must match exactly, case included.
		int separator = subPath.indexOf(UniformPath.SEPARATOR);
		if (separator >= 0) {
			firstSegment = subPath.substring(0, separator);
		}
		if (firstSegment.equals(UniformPath.EType.TEST.getPrefix())) {
			return TEST_EXECUTION_METRICS;
		}
		if (firstSegment.equals(UniformPath.EType.NON_CODE.getPrefix())) {
			return NON_CODE_METRICS;
		}
		if (firstSegment.equals(UniformPath.EType.ISSUE.getPrefix())) {
			return ISSUE_METRICS;
		}
		return CODE_METRICS;
	}
}

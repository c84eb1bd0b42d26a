/*
 * Classifies each unassessed method into an ETgaAssessment by comparing its creation, last change
 * and last test timestamps with a fixed baseline, then picks the state to report from that
 * assessment according to the mode flags. assess maps every method through assessMethod, which
 * calls calculateAssessment, so the output list keeps the input order and size. The configuration
 * is immutable, so one instance can assess any number of data sets.
 */
package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.index.UnassessedTestGapData;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

public class TgaAssessor {

	/**
	 * Methods last changed at or before this time count as unchanged, and methods created strictly
	 * after it count as new.
	 */
	private final long baselineTimestamp;

	private final boolean isExecutionOnly;

	private final boolean isChurnOnly;

	public TgaAssessor(long baselineTimestamp, boolean isExecutionOnly, boolean isChurnOnly) {
		this.baselineTimestamp = baselineTimestamp;
		this.isExecutionOnly = isExecutionOnly;
		this.isChurnOnly = isChurnOnly;
	}

	public AssessedTgaData assess(UnassessedTestGapData unassessedData) {
		List<AssessedTgaData.AssessedMethodData> assessedMethods = CollectionUtils.map(unassessedData.getMethods(), this::assessMethod);
		return new AssessedTgaData(assessedMethods);
	}

	private AssessedTgaData.AssessedMethodData assessMethod(UnassessedTestGapData.UnassessedMethodData unassessedData) {
		ETgaAssessment assessment = calculateAssessment(unassessedData);
		ETestGapState state = assessment.testGapState;
		// Execution-only is checked first, so if both flags are true the execution state wins and
		// the churn flag has no effect.
		if (isExecutionOnly) {
			state = assessment.executionState;
		} else if (isChurnOnly) {
			state = assessment.churnState;
		}

		return new AssessedTgaData.AssessedMethodData(unassessedData.getLocation(), assessment, state,
				unassessedData.getMethodName(), unassessedData.getLastChangeTimestamp(), unassessedData.getLastChangedInIssueId());
	}

	/**
	 * The unchanged check runs first, so creation time only matters for changed methods. Example
	 * with baseline 100: creation 150, last change 180, last test 170 is not unchanged (180 > 100)
	 * and is new (150 > 100); 170 < 180 means not tested after the change, but it was executed,
	 * giving ADDITION_EXECUTED_BEFORE_LAST_CHANGE.
	 */
	private ETgaAssessment calculateAssessment(UnassessedTestGapData.UnassessedMethodData unassessedData) {
		if (isUnchanged(unassessedData)) {
			// For unchanged methods only tests at or after the baseline count, unless a cross
			// annotation marks the method executed.
			if (unassessedData.getLastTestTimestamp() < baselineTimestamp
					&& !unassessedData.isExecutedByCrossAnnotation()) {
				return ETgaAssessment.UNCHANGED_NOT_EXECUTED;
			} else {
				return ETgaAssessment.UNCHANGED_EXECUTED;
			}
		} else if (isNew(unassessedData)) {
			if (isTestedAfterLastChange(unassessedData)) {
				return ETgaAssessment.ADDITION_TESTED_AFTER_LAST_CHANGE;
			} else if (wasEverExecuted(unassessedData)) {
				return ETgaAssessment.ADDITION_EXECUTED_BEFORE_LAST_CHANGE;
			} else {
				return ETgaAssessment.ADDITION_NEVER_EXECUTED;
			}
		} else {
			if (isTestedAfterLastChange(unassessedData)) {
				return ETgaAssessment.MODIFICATION_TESTED_AFTER_LAST_CHANGE;
			} else if (wasEverExecuted(unassessedData)) {
				return ETgaAssessment.MODIFICATION_EXECUTED_BEFORE_LAST_CHANGE;
			} else {
				return ETgaAssessment.MODIFICATION_NEVER_EXECUTED;
			}
		}
	}

	private static boolean wasEverExecuted(UnassessedTestGapData.UnassessedMethodData unassessedData) {
		// Any value other than UNTESTED_TIMESTAMP counts as executed.
		return unassessedData.getLastTestTimestamp() != UnassessedTestGapData.UNTESTED_TIMESTAMP;
	}

	/**
	 * Equal test and change timestamps count as tested, and a cross annotation counts as tested
	 * regardless of timestamps.
	 */
	private static boolean isTestedAfterLastChange(UnassessedTestGapData.UnassessedMethodData unassessedData) {
		return unassessedData.getLastTestTimestamp() >= unassessedData.getLastChangeTimestamp()
				|| unassessedData.isExecutedByCrossAnnotation();
	}

	private boolean isNew(UnassessedTestGapData.UnassessedMethodData unassessedData) {
		// A method created exactly at the baseline is not new, so if changed later it lands in the
		// modification branch.
		return unassessedData.getCreationTimestamp() > this.baselineTimestamp;
	}

	private boolean isUnchanged(UnassessedTestGapData.UnassessedMethodData unassessedData) {
		return unassessedData.getLastChangeTimestamp() <= baselineTimestamp;
	}

}

package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

/**
 * The assessment we calculate for a method. Is combined out of the method's {@link ETestGapState
 * state}, its churn state and its execution state.
 */
public enum ETgaAssessment {

	/** A new method that was tested after its last modification. */
	ADDITION_TESTED_AFTER_LAST_CHANGE(ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED, ETestGapState.UNTESTED_ADDITION),

	/** A new method that has been tested before, but not after its last modification. */
	ADDITION_EXECUTED_BEFORE_LAST_CHANGE(ETestGapState.UNTESTED_ADDITION, ETestGapState.EXECUTED, ETestGapState.UNTESTED_ADDITION),

	/** A new method that has never been executed */
	ADDITION_NEVER_EXECUTED(ETestGapState.UNTESTED_ADDITION, ETestGapState.NOT_EXECUTED, ETestGapState.UNTESTED_ADDITION),

	/** A changed method that was tested after its last modification. */
	MODIFICATION_TESTED_AFTER_LAST_CHANGE(ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED, ETestGapState.UNTESTED_CHANGE),

	/** A changed method that has been tested before, but not after its last modification. */
	MODIFICATION_EXECUTED_BEFORE_LAST_CHANGE(ETestGapState.UNTESTED_CHANGE, ETestGapState.EXECUTED, ETestGapState.UNTESTED_CHANGE),

	/**
	 * A changed method that has never been executed.
	 */
	MODIFICATION_NEVER_EXECUTED(ETestGapState.UNTESTED_CHANGE, ETestGapState.NOT_EXECUTED, ETestGapState.UNTESTED_CHANGE),

	/** An unchanged method that has been tested. */
	UNCHANGED_EXECUTED(ETestGapState.UNCHANGED, ETestGapState.EXECUTED, ETestGapState.UNCHANGED),

	/** An unchanged method that has never been tested. */
	UNCHANGED_NOT_EXECUTED(ETestGapState.UNCHANGED, ETestGapState.NOT_EXECUTED, ETestGapState.UNCHANGED);

	/** The combined {@link ETestGapState} of this method. */
	public final ETestGapState testGapState;

	/**
	 * The execution state of this method. This can be used to get a result without factoring in the churn state.
	 */
	public final ETestGapState executionState;

	/** The churn state of this method. */
	public final ETestGapState churnState;

	/**
	 * Each constant fixes all three views, so execution-only and churn-only results need no
	 * recalculation.
	 */
	ETgaAssessment(ETestGapState testGapState, ETestGapState executionState, ETestGapState churnState) {
		// For example, ADDITION_TESTED_AFTER_LAST_CHANGE gives TESTED_CHURN combined, EXECUTED by
		// execution alone and UNTESTED_ADDITION by churn alone.
		this.testGapState = testGapState;
		this.executionState = executionState;
		this.churnState = churnState;
	}
}

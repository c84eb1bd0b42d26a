package com.melnevo.index.notifications;

/**
 * All possible results of comparing two {@link EThresholdViolationResult}s.
 */
public enum ENotificationThresholdViolationResult {

	/** There was a violation, then a resolve of the violation. */
	RESOLVED_VIOLATION,

	/** There was no violation, then a new one was added. */
	ADDED_VIOLATION,

	/**
	 * There was a violation before and there is still one. Or there never was a
	 * violation.
	 */
	NO_MATCH;

	/** Determines the result based on the enums given. */
	public static ENotificationThresholdViolationResult determineResult(EThresholdViolationResult previousResult,
			EThresholdViolationResult currentResult) {
		// Only a change between the two states counts; equal states on both sides, in either
		// state, fall through to NO_MATCH.
		if (previousResult == EThresholdViolationResult.NO_VIOLATION
				&& currentResult == EThresholdViolationResult.VIOLATION) {
			return ENotificationThresholdViolationResult.ADDED_VIOLATION;
		}
		if (previousResult == EThresholdViolationResult.VIOLATION
				&& currentResult == EThresholdViolationResult.NO_VIOLATION) {
			return ENotificationThresholdViolationResult.RESOLVED_VIOLATION;
		}
		// A null on either side matches neither branch and also ends here.
		return ENotificationThresholdViolationResult.NO_MATCH;
	}
}

package com.melnevo.index.notifications;

/**
 * If a threshold is violated or not.
 */
public enum EThresholdViolationResult {

	/** There is no violation. */
	NO_VIOLATION, VIOLATION
}

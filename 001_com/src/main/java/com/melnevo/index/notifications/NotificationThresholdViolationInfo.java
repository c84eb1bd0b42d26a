package com.melnevo.index.notifications;

/**
 * Holds the information about violated thresholds.
 */
public class NotificationThresholdViolationInfo {

	/** Result of threshold analysis. */
	private ENotificationThresholdViolationResult result;

	/** Previous threshold value. */
	private final Double previousThreshold;

	/** Previous value of the threshold. */
	private final Double previousValue;

	/** Current value of the threshold. */
	private final Double currentValue;

	/** Current threshold value. */
	private final Double currentThreshold;

	/** Constructor. */
	public NotificationThresholdViolationInfo(ENotificationThresholdViolationResult result,
			Double previousValue, Double previousThreshold, Double currentValue, Double currentThreshold) {
		// The constructor takes previous before current, but fields are assigned in a different
		// order; callers must pass arguments in parameter order, since all four values share the
		// type Double and a swap would compile silently.
		this.result = result;
		this.currentValue = currentValue;
		this.currentThreshold = currentThreshold;
		this.previousValue = previousValue;
		this.previousThreshold = previousThreshold;
	}

	/**
	 * Factory method to create a NotificationThresholdViolationInfo instance with
	 * NO_MATCH violation data
	 */
	public static NotificationThresholdViolationInfo createNoMatchInfo() {
		// All four values are null for NO_MATCH, so callers must check the result before unboxing
		// any getter.
		return new NotificationThresholdViolationInfo(ENotificationThresholdViolationResult.NO_MATCH, null, null,
				null, null);
	}

	/** Returns the result. */
	public ENotificationThresholdViolationResult getResult() {
		return result;
	}

	/** Returns the previous threshold. */
	public Double getPreviousThreshold() {
		return previousThreshold;
	}

	/** Returns the previous value. */
	public Double getPreviousValue() {
		return previousValue;
	}

	/** Returns the current threshold. */
	public Double getCurrentThreshold() {
		return currentThreshold;
	}

	/** Returns the current value. */
	public Double getCurrentValue() {
		return currentValue;
	}

	/** Checks, whether a new threshold has been violated in the last runs. */
	public boolean isViolated() {
		// Only ADDED_VIOLATION counts; any other result, including NO_MATCH, yields false.
		return this.getResult() == ENotificationThresholdViolationResult.ADDED_VIOLATION;
	}
}

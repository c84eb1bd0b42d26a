package com.melnevo.index.notifications;

/**
 * Holds the information about violated thresholds.
 */
public class ThresholdViolationInfo {

	/** Result of threshold analysis. */
	private EThresholdViolationResult result;

	/** Value of the threshold. */
	private final Double value;

	/** Threshold value. */
	private final Double threshold;

	/** Constructor. */
	public ThresholdViolationInfo(EThresholdViolationResult result, Double value, Double threshold) {
		// Result goes through the setter, while value and threshold are fixed after construction;
		// only the result can change later.
		setResult(result);
		this.value = value;
		this.threshold = threshold;
	}

	/** Factory method to create a ThresholdViolationInfo instance. */
	public static ThresholdViolationInfo createNoViolationInfo() {
		// Value and threshold are null here, so callers must check isViolated before reading them.
		return new ThresholdViolationInfo(EThresholdViolationResult.NO_VIOLATION, null, null);
	}

	/** Checks, whether a threshold has been violated in the last runs. */
	public boolean isViolated() {
		// Only VIOLATION counts; setViolated maps false to NO_VIOLATION, overwriting any other
		// result.
		return this.getResult() == EThresholdViolationResult.VIOLATION;
	}

	/** Sets the violation. */
	public void setViolated(boolean violated) {
		if (violated) {
			setResult(EThresholdViolationResult.VIOLATION);
		} else {
			setResult(EThresholdViolationResult.NO_VIOLATION);
		}
	}

	/** Returns the value. */
	public Double getValue() {
		return value;
	}

	/** Returns the threshold. */
	public Double getThreshold() {
		return threshold;
	}

	/** Returns the result. */
	public EThresholdViolationResult getResult() {
		return result;
	}

	/** Sets the result. */
	public void setResult(EThresholdViolationResult result) {
		this.result = result;
	}

}

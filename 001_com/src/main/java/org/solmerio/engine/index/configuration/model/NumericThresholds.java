package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;

/** A yellow and a red threshold for a numeric value; values above a threshold get its color. */
public class NumericThresholds implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separator of the two thresholds in the string form. */
	private static final String SEPARATOR = ",";

	/** The yellow threshold. */
	private final double yellowThreshold;

	/** The red threshold. */
	private final double redThreshold;

	/** Constructor. */
	public NumericThresholds(double yellowThreshold, double redThreshold) {
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	/** @see #yellowThreshold */
	public double getYellowThreshold() {
		return yellowThreshold;
	}

	/** @see #redThreshold */
	public double getRedThreshold() {
		return redThreshold;
	}

	/** Parses thresholds from the form "yellow, red". */
	public static NumericThresholds parse(String value) {
		// "3, 5" gives 3 and 5. "3", "3,5,7" and "3," are rejected; split drops the trailing empty
		// part, so "3," has one part.
		String[] parts = value.split(SEPARATOR);
		if (parts.length != 2) {
			throw new NumberFormatException("Expected two thresholds separated by a comma: " + value);
		}
		// An unparsable part throws NumberFormatException too, so callers catch one exception type
		// for both errors.
		return new NumericThresholds(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
	}

	@Override
	public String toString() {
		// Uses the same comma separator parse expects, so the output parses back, e.g. "3, 5.5".
		return format(yellowThreshold) + SEPARATOR + " " + format(redThreshold);
	}

	/** Formats a threshold without a fraction if it is whole. */
	private static String format(double value) {
		// Whole values print without ".0", e.g. 3.0 gives "3". Infinity is excluded because it
		// passes the rint test but has no long value; NaN fails the test and prints as "NaN".
		if (value == Math.rint(value) && !Double.isInfinite(value)) {
			return String.valueOf((long) value);
		}
		return String.valueOf(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NumericThresholds)) {
			return false;
		}
		NumericThresholds other = (NumericThresholds) obj;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
		// equals consistent with hashCode.
		return Double.compare(yellowThreshold, other.yellowThreshold) == 0
				&& Double.compare(redThreshold, other.redThreshold) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(yellowThreshold) * 31 + Double.hashCode(redThreshold);
	}
}

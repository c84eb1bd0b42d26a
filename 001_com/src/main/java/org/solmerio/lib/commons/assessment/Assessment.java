package org.solmerio.lib.commons.assessment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.StringJoiner;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An assessment counts how often each {@link ETrafficLightColor} was given, e.g. per line of a file.
 */
public class Assessment implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The frequency of each color, indexed by the color's ordinal. */
	@JsonProperty("mapping")
	private final int[] mapping = new int[ETrafficLightColor.values().length];

	/** Constructor for an empty assessment. */
	@JsonCreator
	public Assessment() {
		// empty assessment
	}

	/** Constructor for an assessment with the single given color. */
	public Assessment(ETrafficLightColor color) {
		add(color);
	}

	/** Adds the color once. */
	public void add(ETrafficLightColor color) {
		add(color, 1);
	}

	/** Adds the color the given number of times. */
	public void add(ETrafficLightColor color, int count) {
		// Negative counts are refused so that frequencies never decrease.
		if (count < 0) {
			throw new IllegalArgumentException("Count must not be negative: " + count);
		}
		mapping[color.ordinal()] += count;
	}

	/** Adds all colors of the other assessment. */
	public void add(Assessment other) {
		// Each count is read just before it is added, so adding an assessment to itself doubles
		// every count.
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			add(color, other.getColorFrequency(color));
		}
	}

	/** Returns how often the color was given. */
	public int getColorFrequency(ETrafficLightColor color) {
		return mapping[color.ordinal()];
	}

	/** Returns the sum of all color frequencies. */
	public int getSize() {
		// The sum includes BASELINE and UNKNOWN, which lower the ratios of all other colors.
		return Arrays.stream(mapping).sum();
	}

	/** Returns the share (0 to 1) of the color, or 0 for an empty assessment. */
	public double getColorRatio(ETrafficLightColor color) {
		int size = getSize();
		if (size == 0) {
			return 0;
		}
		// For example, 3 green of 4 entries gives 0.75.
		return getColorFrequency(color) / (double) size;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Assessment && Arrays.equals(mapping, ((Assessment) other).mapping);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mapping);
	}

	@Override
	public String toString() {
		StringJoiner joiner = new StringJoiner(", ", "[", "]");
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) > 0) {
				joiner.add(color.name() + ": " + getColorFrequency(color));
			}
		}
		return joiner.toString();
	}
}

package org.solmerio.lib.commons.assessment;

import java.util.Locale;
import java.util.StringJoiner;

/**
 * Static helpers for comparing {@link Assessment}s.
 */
public final class AssessmentUtils {

	/** The colors that are compared and reported in deltas, from best to worst. */
	private static final ETrafficLightColor[] RATED_COLORS = { ETrafficLightColor.GREEN, ETrafficLightColor.YELLOW,
			ETrafficLightColor.RED };

	private AssessmentUtils() {
		// static helpers only
	}

	/**
	 * Compares two assessments by their shares of colors: a higher share of green ranks higher, then a lower
	 * share of red. Like values of a metric whose high values are bad, returns a positive value if the first
	 * assessment ranks below the second, a negative value if above, and 0 if both rank equally.
	 */
	public static int compareAssessments(Assessment first, Assessment second) {
		// The arguments are swapped: a larger green share in first gives a negative result, e.g.
		// 0.8 against 0.5.
		int result = Double.compare(second.getColorRatio(ETrafficLightColor.GREEN),
				first.getColorRatio(ETrafficLightColor.GREEN));
		if (result != 0) {
			return result;
		}
		// Here the order is not swapped, so a larger red share in first gives a positive result.
		return Double.compare(first.getColorRatio(ETrafficLightColor.RED),
				second.getColorRatio(ETrafficLightColor.RED));
	}

	/**
	 * Formats the change of the shares of green, yellow and red from the baseline to the current assessment
	 * in percentage points, e.g. "green: +5.0%, yellow: -2.5%, red: -2.5%". Colors whose share did not
	 * change are left out; without any change the result is empty.
	 */
	public static String calculateAndFormatDelta(Assessment baseline, Assessment current) {
		StringJoiner joiner = new StringJoiner(", ");
		for (ETrafficLightColor color : RATED_COLORS) {
			// The change is in percentage points: green going from 0.50 to 0.55 gives +5.0.
			double delta = (current.getColorRatio(color) - baseline.getColorRatio(color)) * 100;
			// A change under 0.05 points would print as +0.0% or -0.0%, so it is skipped.
			if (Math.abs(delta) < 0.05) {
				continue;
			}
			// Locale.ROOT keeps the decimal point, and the plus flag forces a sign.
			joiner.add(String.format(Locale.ROOT, "%s: %+.1f%%", color.name().toLowerCase(Locale.ROOT), delta));
		}
		return joiner.toString();
	}
}

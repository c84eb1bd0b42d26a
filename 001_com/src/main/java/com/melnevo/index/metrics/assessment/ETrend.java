package com.melnevo.index.metrics.assessment;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** States which trend value is compared to. */
@ExportToTypeScript
public enum ETrend {

	/** up, used when the metric value increased between two points of time */
	UP,

	/** down, used when the metric value decreased between two points of time */
	DOWN,

	/** stable, used when the metric value did not visibly change between two points of time */
	STABLE,

	/** not available */
	NA;

	/** Returns the trend based on the result of a value comparison (e.g. {@link Integer#compare(int, int)}). */
	public static ETrend fromValueComparison(int comparisonResult) {
		// Only the sign of the comparison result matters, so any magnitude from a comparator maps
		// the same way; for example Integer.compare(7, 3) gives 1 and yields UP.
		if (comparisonResult == 0) {
			return ETrend.STABLE;
		} else if (comparisonResult > 0) {
			return ETrend.UP;
		} else {
			// Every negative result, including Integer.MIN_VALUE, yields DOWN; NA is never
			// returned here.
			return ETrend.DOWN;
		}
	}

}

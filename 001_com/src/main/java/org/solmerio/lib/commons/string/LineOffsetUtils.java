package org.solmerio.lib.commons.string;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Static helpers for converting between offsets and lines.
 */
public final class LineOffsetUtils {

	private LineOffsetUtils() {
		// static helpers only
	}

	/** Returns the lines covered by the offset region. */
	public static LineBasedRegion convertToLineRegion(OffsetBasedRegion region, LineOffsetConverter converter) {
		// Both ends go through getLine, so an end past the text maps to the last line and a
		// negative start or end throws.
		return new LineBasedRegion(converter.getLine(region.getStart()), converter.getLine(region.getEnd()));
	}
}

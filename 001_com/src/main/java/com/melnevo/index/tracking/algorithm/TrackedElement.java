package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Representation of a file, method, method block, type, etc. that consists of a list of units. If contained in a finding, the element contains an additional
 * separate list of the most relevant units (see {@link TextRegionLocationContext#getContent}).
 */
public class TrackedElement {

	/** The units of this element. */
	private final List<TrackedUnit> units;

	/** The uniform path of the element. */
	private final String uniformPath;

	public TrackedElement(String uniformPath, List<TrackedUnit> units) {
		this.uniformPath = uniformPath;
		// copy to avoid effects by algorithms that retain elements
        this.units = new ArrayList<>(units);
    }

	/**
	 * Returns the internal copy directly; changes by callers affect this element.
	 */
	public List<TrackedUnit> getUnits() {
		return units;
	}

	/**
	 * Finds the index of the unit covering the given offset.
	 * If there is no unit that directly covers the offset (e.g. due to whitespace), then the index of the first unit
	 * after the offset is returned (which equals the number of units if the offset is after the last unit).
	 */
	public int getUnitIndexForOffset(int offset) {
		// Requires units sorted by start offset; only the probe's start offset is compared.
		int result = Collections.binarySearch(units, new TrackedUnit("", offset, offset),
				Comparator.comparingInt(TrackedUnit::getStartOffset));
		if (result >= 0) {
			return result;
		}
		result = -result - 1;
		// in case the offset is included in the preceding unit
		if (result > 0 && offset <= units.get(result - 1).getEndOffset()) {
			return result - 1;
		}
		return result;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(uniformPath);
		TrackedUnitUtils.appendUnits(units, builder,true);
		return builder.toString();
	}
}

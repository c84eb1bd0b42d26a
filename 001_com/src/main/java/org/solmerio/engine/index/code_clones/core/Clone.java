package org.solmerio.engine.index.code_clones.core;

import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** One occurrence of cloned code: a range of normalized units of a file. */
public class Clone {

	/** The location of the clone in the file. */
	private final TextRegionLocation location;

	/** Index of the first normalized unit of the clone. */
	private final int startUnitIndex;

	/** Number of normalized units of the clone. */
	private final int lengthInUnits;

	/** Constructor. */
	public Clone(TextRegionLocation location, int startUnitIndex, int lengthInUnits) {
		this.location = location;
		this.startUnitIndex = startUnitIndex;
		this.lengthInUnits = lengthInUnits;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return location.getUniformPath();
	}

	/** @see #location */
	public TextRegionLocation getLocation() {
		return location;
	}

	/** @see #startUnitIndex */
	public int getStartUnitIndex() {
		return startUnitIndex;
	}

	/** @see #lengthInUnits */
	public int getLengthInUnits() {
		return lengthInUnits;
	}

	/** Returns a key that identifies the clone by file and unit range. */
	public String getKey() {
		// For example "src/A.java:12+20". Offsets and lines are not part of it.
		return getUniformPath() + ":" + startUnitIndex + "+" + lengthInUnits;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Clone)) {
			return false;
		}
		// Equality rests on the key alone, so clones of equal path and unit range are equal even
		// if their locations differ.
		return getKey().equals(((Clone) other).getKey());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getKey());
	}

	@Override
	public String toString() {
		return getUniformPath() + " lines " + location.getRawStartLine() + "-" + location.getRawEndLine();
	}
}

package org.solmerio.engine.sourcecode.coverage;

/** The coverage state of a single line. Constants are ordered from least to most coverage. */
public enum ELineCoverage {

	/** The line is coverable but was not executed. */
	NOT_COVERED,

	/** The line was executed, but not all of its parts (e.g. branches) were. */
	PARTIALLY_COVERED,

	/** The line was fully executed. */
	FULLY_COVERED;

	/** Returns the coverage that holds if a line has this and the other coverage (the greater one). */
	public ELineCoverage merge(ELineCoverage other) {
		// This relies on the constant order, so reordering the constants changes every merge. A
		// null other leaves this unchanged; on a tie other is returned, which is the same
		// constant.
		if (other == null || other.ordinal() < ordinal()) {
			return this;
		}
		return other;
	}
}

package com.melnevo.index.metrics.threshold;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents how well a SolmeRio Index path matches a path of a {@link MetricThreshold}.
 */
class PathMatchResult {

	/** Represents a perfect match */
	public static final PathMatchResult PERFECT_MATCH = new PathMatchResult(true, 0);

	/** Represents a failed match */
	public static final PathMatchResult NO_MATCH = new PathMatchResult(false, -1);

	private final boolean isMatch;
	private final int unmatchedPathLevelCount;

	private PathMatchResult(boolean isMatch, int unmatchedPathLevelCount) {
		this.isMatch = isMatch;
		this.unmatchedPathLevelCount = unmatchedPathLevelCount;
	}

	/** Creates a partial match with the given path unmatched level count which must be greater than zero */
	public static PathMatchResult partialMatch(int value) {
		CCSMAssert.isTrue(value > 0, "Value must be > 0");
		return new PathMatchResult(true, value);
	}

	/** Returns if this is a match, i.e. perfect or partial */
	public boolean isMatch() {
		return isMatch;
	}

	/** Returns the unmatched length. Must not be called on NO_MATCH. */
	public int getUnmatchedLength() {
		return unmatchedPathLevelCount;
	}

	/** Returns if this is a better match than the otherMatch. */
	public boolean isBetterThan(PathMatchResult otherMatchResult) {
		// The constants are compared by identity; a partial match built with partialMatch is never
		// identical to the constants, so equal partials reach the count comparison and are not
		// better than each other.
		if (this == otherMatchResult) {
			return false;
		}

		if (this == PERFECT_MATCH || otherMatchResult == NO_MATCH) {
			return true;
		}

		if (this == NO_MATCH || otherMatchResult == PERFECT_MATCH) {
			return false;
		}

		// Fewer unmatched levels means a closer, more specific threshold path.
		return unmatchedPathLevelCount < otherMatchResult.unmatchedPathLevelCount;
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the level count, consistent with each other; NO_MATCH (-1)
		// and PERFECT_MATCH (0) stay distinct because partials are at least 1.
		return unmatchedPathLevelCount;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PathMatchResult) {
			return unmatchedPathLevelCount == ((PathMatchResult) obj).unmatchedPathLevelCount;
		}
		return false;
	}

}

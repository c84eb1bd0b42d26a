package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfo;

/**
 * Wrapper class for a {@link MatchRegion}, that provides additional information about the matched
 * region
 */
public class MatchedRegionWrapper {

	/** The matched region itself, can be null */
	private final MatchRegion region;

	/** {@code true}, if this region was refactored. */
	private final boolean wasRefactored;

	/**
	 * The method info of {@link #region region}, can be null
	 */
	private MethodInfo methodInfo;

	/** The indexes of the parent */
	private final IndexContainer indexesOfParent;

	/**
	 * Constructor
	 *
	 * @param methodInfo     The method info of {@code region}, can be null
	 * @param indexesOfParent The indexes of the parent
	 */
	public MatchedRegionWrapper(MatchRegion region, MethodInfo methodInfo, boolean newRegionWasRefactored,
			IndexContainer indexesOfParent) {
		this.region = region;
		this.wasRefactored = newRegionWasRefactored;
		this.methodInfo = methodInfo;
		this.indexesOfParent = indexesOfParent;
	}

	/**
	 * Creates the wrapper without method info; it can be set later.
	 */
	public MatchedRegionWrapper(MatchRegion region, boolean newRegionWasRefactored, IndexContainer indexesOfParent) {
		this(region, null, newRegionWasRefactored, indexesOfParent);
	}

	public MatchRegion getOldRegion() {
		return region;
	}

	public boolean wasRefactored() {
		return wasRefactored;
	}

	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	/** Sets the methodInfo */
	public void setMethodInfo(MethodInfo info) {
		this.methodInfo = info;
	}

	/** Returns the indexesOfParent */
	public IndexContainer getIndexesOfParent() {
		return indexesOfParent;
	}

	@Override
	public String toString() {
		// A missing region prints as "null".
		String regionString = null;
		if (region != null) {
			regionString = region.toString();
		}
		return regionString + ", refactored: " + wasRefactored;
	}

}

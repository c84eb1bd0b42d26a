package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A set of all old and new method regions for a file. */
class MethodRegionMatching implements Serializable {

	private static final long serialVersionUID = 1L;

	/** List of all updated {@link MatchRegion} for this path (i.e. after the git commit). */
	final List<MatchRegion> newRegions = new ArrayList<>();

	/** List of all old {@link MatchRegion} for this path (i.e. before the git commit). */
	final List<MatchRegion> oldRegions = new ArrayList<>();

	/** Constructor. */
	public MethodRegionMatching() {
	}

	/**
	 * Drops every already paired region from both lists, so only regions that are still unmatched
	 * remain.
	 */
	public void removeMatchedRegions() {
		newRegions.removeIf(MatchRegion::isMatched);
		oldRegions.removeIf(MatchRegion::isMatched);
	}

	@Override
	public String toString() {
		return newRegions.size() + " new regions, " + oldRegions.size() + " old regions";
	}
}

package com.melnevo.index.findings.calculation;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

/** The findings that a blacklist filter let pass, with the counts of the findings it looked at by kind. */
public class FindingsWithCount {

	/** The findings. */
	private final List<TrackedFinding> findings;

	/** The number of findings that are not blacklisted. */
	private final int numberOfNonBlacklistedFindings;

	/** The number of findings blacklisted as tolerated. */
	private final int numberOfToleratedFindings;

	/** The number of findings blacklisted as false positives. */
	private final int numberOfFalsePositives;

	/** Constructor. */
	public FindingsWithCount(List<TrackedFinding> findings, int numberOfNonBlacklistedFindings,
			int numberOfToleratedFindings, int numberOfFalsePositives) {
		// The list is kept as given, not copied, so later changes the caller makes to it show
		// through getFindings.
		this.findings = findings;
		// The three counts are not checked against each other or against the size of the list.
		this.numberOfNonBlacklistedFindings = numberOfNonBlacklistedFindings;
		this.numberOfToleratedFindings = numberOfToleratedFindings;
		this.numberOfFalsePositives = numberOfFalsePositives;
	}

	/** @see #findings */
	public List<TrackedFinding> getFindings() {
		return findings;
	}

	/** @see #numberOfNonBlacklistedFindings */
	public int getNumberOfNonBlacklistedFindings() {
		return numberOfNonBlacklistedFindings;
	}

	/** @see #numberOfToleratedFindings */
	public int getNumberOfToleratedFindings() {
		return numberOfToleratedFindings;
	}

	/** @see #numberOfFalsePositives */
	public int getNumberOfFalsePositives() {
		return numberOfFalsePositives;
	}
}

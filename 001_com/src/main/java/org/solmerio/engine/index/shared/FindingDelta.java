package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The change of findings between two commits: the added findings, the findings in changed code and the removed
 * findings, optionally with a summary of the findings. A numeric-only delta holds only the numbers of findings.
 */
public class FindingDelta implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The added findings. */
	private final List<TrackedFinding> addedFindings;

	/** The findings in changed code. */
	private final List<TrackedFinding> findingsInChangedCode;

	/** The removed findings. */
	private final List<TrackedFinding> removedFindings;

	/** The number of added findings. */
	private final int numberOfAddedFindings;

	/** The number of findings in changed code. */
	private final int numberOfFindingsInChangedCode;

	/** The number of removed findings. */
	private final int numberOfRemovedFindings;

	/** The summary of the findings (null if none was computed). */
	private final List<FindingsSummaryCategoryInfo> findingSummary;

	/**
	 * Private, so instances come only from the factory methods. The counts are stored separately
	 * from the lists so that a numeric-only delta can report numbers without any findings.
	 */
	private FindingDelta(List<TrackedFinding> addedFindings, List<TrackedFinding> findingsInChangedCode,
			List<TrackedFinding> removedFindings, int numberOfAddedFindings, int numberOfFindingsInChangedCode,
			int numberOfRemovedFindings, List<FindingsSummaryCategoryInfo> findingSummary) {
		this.addedFindings = addedFindings;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
		this.numberOfAddedFindings = numberOfAddedFindings;
		this.numberOfFindingsInChangedCode = numberOfFindingsInChangedCode;
		this.numberOfRemovedFindings = numberOfRemovedFindings;
		this.findingSummary = findingSummary;
	}

	/** Creates a delta with findings and summary (which may be null). */
	public static FindingDelta create(Collection<TrackedFinding> addedFindings,
			Collection<TrackedFinding> findingsInChangedCode, Collection<TrackedFinding> removedFindings,
			List<FindingsSummaryCategoryInfo> findingSummary) {
		// The collections are copied and the counts taken from their sizes at creation. The
		// getters return the modifiable lists, but changing a list does not update its count.
		return new FindingDelta(new ArrayList<>(addedFindings), new ArrayList<>(findingsInChangedCode),
				new ArrayList<>(removedFindings), addedFindings.size(), findingsInChangedCode.size(),
				removedFindings.size(), findingSummary);
	}

	/** Creates a delta with findings and without summary. */
	public static FindingDelta createWithoutSummary(Collection<TrackedFinding> addedFindings,
			Collection<TrackedFinding> findingsInChangedCode, Collection<TrackedFinding> removedFindings) {
		// The summary is null here rather than empty.
		return create(addedFindings, findingsInChangedCode, removedFindings, null);
	}

	/** Creates a delta that holds only the numbers of findings. */
	public static FindingDelta createNumericOnly(int numberOfAddedFindings, int numberOfFindingsInChangedCode,
			int numberOfRemovedFindings) {
		// The lists are empty rather than null, so callers can iterate without checks. The counts
		// may differ from the list sizes, which are zero.
		return new FindingDelta(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), numberOfAddedFindings,
				numberOfFindingsInChangedCode, numberOfRemovedFindings, null);
	}

	/** Returns the added findings (empty for a numeric-only delta). */
	public List<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	/** Returns the findings in changed code (empty for a numeric-only delta). */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns the removed findings (empty for a numeric-only delta). */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/** Returns the number of added findings. */
	public int getNumberOfAddedFindings() {
		return numberOfAddedFindings;
	}

	/** Returns the number of findings in changed code. */
	public int getNumberOfFindingsInChangedCode() {
		return numberOfFindingsInChangedCode;
	}

	/** Returns the number of removed findings. */
	public int getNumberOfRemovedFindings() {
		return numberOfRemovedFindings;
	}

	/** Returns the summary of the findings (null if none was computed). */
	public List<FindingsSummaryCategoryInfo> getFindingSummary() {
		return findingSummary;
	}
}

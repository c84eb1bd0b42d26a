package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Stores a finding together with its context (for the tracking algorithm).
 */
public class TrackedFindingWithContext {

	/**
	 * The finding that is tracked.
	 */
	private final TrackedFinding finding;

	/**
	 * For text region locations, this contains a {@link TextRegionLocationContext}. For all other finding types, this
	 * only contains the {@link TrackedElement}.
	 */
	private final TextRegionLocationContext locationContext;

	/**
	 * The index of this finding's branch.
	 */
	private final int branchIndex;

	/**
	 * Creates the finding context for the given finding and element.
	 */
	public TrackedFindingWithContext(TrackedFinding finding, TrackedElement element, int branchIndex) {
		this.finding = finding;
		// Only text region locations get unit context; all others get an element-only context with
		// start index -1 and empty lists.
		if (finding.getLocation() instanceof TextRegionLocation) {
			TextRegionLocation location = CCSMAssert.checkedCast(finding.getLocation(), TextRegionLocation.class);
			locationContext = new TextRegionLocationContext(location, element);
		} else {
			locationContext = new TextRegionLocationContext(element);
		}
		this.branchIndex = branchIndex;
	}

	public TrackedFinding getFinding() {
		return finding;
	}

	/**
	 * -1 for findings without a text region location.
	 */
	public int getContentStartUnitIndex() {
		return locationContext.getContentStartUnitIndex();
	}

	public int getContentLength() {
		return locationContext.getContentLength();
	}

	public String getUniformPath() {
		return finding.getLocation().getUniformPath();
	}

	/**
	 * Either returns the custom rule ID (if found), otherwise the normalized finding message. Finding messages
	 * sometimes differ between different findings of the same rule (but still describe the same finding). This is
	 * handled by looking for a "Rule ID" key in the finding's properties. If found, the value is used instead of the
	 * message for matching.
	 */
	public String getNormalizedMessage() {
		// In case a rule ID was defined for the finding, we always stick to this one as it is expected to be unique,
		// even if the rule's text changes. Of course this might also lead to wrong tracking results, in case the same
		// rule ID is used for multiple rules! A user will have to look if his custom rule IDs perform properly.
		Object ruleId = finding.getProperties().get("Rule ID");
		// A rule ID stored as anything other than a String is ignored and the normalized message
		// is used.
		if (ruleId instanceof String) {
			return  (String) ruleId;
		}
		return FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}

	/**
	 * For use in debug output. For some finding types (without context information) this is not equivalent to the
	 * start line given in the ID.
	 */
	public int getStartLine() {
		// Requires all findings to have a TextRegionLocation
		return ((TextRegionLocation) finding.getLocation()).getRawStartLine();
	}

	List<TrackedUnit> getPreContext() {
		return locationContext.getPreContext();
	}

	List<TrackedUnit> getContent() {
		return locationContext.getContent();
	}

	List<TrackedUnit> getPostContext() {
		return locationContext.getPostContext();
	}

	/**
	 * Returns a string representation that includes the normalized message, the pre and post context and the
	 * content. The exact representation is supposed to be included in debug output and might help in mapping the debug
	 * output back to the original sources, as each unit is printed on a separate line.
	 *
	 * @param includeOffsets whether to include the unit offsets
	 */
	public String getExactRepresentation(boolean includeOffsets) {
		return getNormalizedMessage() + locationContext.getExactRepresentation(includeOffsets);
	}

	void setPeerElementForBranch(TrackedElement peerElement, int branchIndex) {
		// Null peers are not stored, so lookup returns null for them just as for branches never
		// set.
		if (peerElement != null) {
			locationContext.setPeerElementForBranch(peerElement, branchIndex);
		}
	}

	TrackedElement getPeerElementForBranch(int branchIndex) {
		return locationContext.getPeerElementForBranch(branchIndex);
	}

	TrackedElement getElement() {
		return locationContext.getElement();
	}

	public int getBranchIndex() {
		return branchIndex;
	}

	/**
	 * Returns true if and only if the other object is also a {@link TrackedFindingWithContext} and both refer to the
	 * same finding on the same branch.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		TrackedFindingWithContext that = (TrackedFindingWithContext) o;

		// Context is ignored: instances with the same finding and branch are equal even if built
		// from different elements, consistent with hashCode.
		return branchIndex == that.branchIndex && Objects.equals(finding, that.finding);

	}

	@Override
	public int hashCode() {
		return Objects.hash(finding, branchIndex);
	}

	/**
	 * Returns the exact representation including unit offsets, see {@link #getExactRepresentation(boolean)}.
	 */
	@Override
	public String toString() {
		return getExactRepresentation(true);
	}
}

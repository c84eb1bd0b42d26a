package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Data class for the text region context of a finding.
 */
class TextRegionLocationContext {

	/** Number of surrounding units to keep (on each side). */
	private static final int CONTEXT_LENGTH = 2;

	/**
	 * Units before the content. These can be used to re-match the finding if the content gets lost. Can be less than
	 * {@link #CONTEXT_LENGTH} at the start of the element.
	 */
	private final List<TrackedUnit> preContext = new ArrayList<>();

	/** The content units. */
	private final List<TrackedUnit> content = new ArrayList<>();

	/** Units after the content. See {@link #preContext}. */
	private final List<TrackedUnit> postContext = new ArrayList<>();

	/**
	 * The element this context belongs to, for use on accepted findings or findings of the old version whose element
	 * was not found.
	 */
	private final TrackedElement element;

	/**
	 * For findings at the end of incrementally tracked ranges, we additionally store the corresponding partner
	 * {@link TrackedElement} next to {@link #element}. This field is a map from branch index to partner
	 * elements.
	 */
	private final Map<Integer, TrackedElement> peerElementsByBranchIndex = new HashMap<>();

    /** Index of the first content unit. */
	private final int contentStartUnitIndex;

	/**
	 * Creates a new {@link TextRegionLocationContext} for the given
	 * {@link org.solmerio.engine.commons.findings.location.TextRegionLocation} and {@link TrackedElement}.
	 */
	public TextRegionLocationContext(TextRegionLocation location, TrackedElement element) {
		// The first content unit's index is recorded so matching can locate the content within the
		// element's unit list.
		contentStartUnitIndex = fillContext(location, element);
		this.element = element;
	}

	/**
	 * Creates a new {@link TextRegionLocationContext} for the given {@link TrackedElement} that contains no context
	 * information.
	 */
	public TextRegionLocationContext(TrackedElement element) {
		// -1 marks a context without location data; all three unit lists stay empty.
		contentStartUnitIndex = -1;
		this.element = element;
	}

	/**
	 * Fills the context lists.
	 *
	 * Returns the index of the first relevant unit
	 */
	private int fillContext(TextRegionLocation location, TrackedElement element) {
		// An empty element is rejected here because the start-index search would otherwise yield
		// -1.
		CCSMAssert.isFalse(element.getUnits().isEmpty(), "Can not create finding context for empty element.");

		int startOffset = location.getRawStartOffset();
		int endOffset = location.getRawEndOffset();

		// get first unit
		int startIndex = determineStartIndex(startOffset, endOffset, element);

		// get last unit
		int endIndex = startIndex + 1;
		// Starts one past the first unit, so the content always holds at least one unit, even for
		// a region that falls into a gap between units. Every later unit that starts before the
		// region end joins the content.
		while (endIndex < element.getUnits().size()
				&& element.getUnits().get(endIndex).getStartOffset() < endOffset) {
			endIndex++;
		}

		// fill the lists
		for (int i = Math.max(0, startIndex - CONTEXT_LENGTH); i < startIndex; i++) {
            preContext.add(element.getUnits().get(i));
        }

		for (int i = startIndex; i < endIndex; i++) {
            content.add(element.getUnits().get(i));
        }

		// Also bounded by the element end, so the post-context may be shorter or empty.
		for (int i = endIndex; i < endIndex + CONTEXT_LENGTH && i < element.getUnits().size(); i++) {
            postContext.add(element.getUnits().get(i));
        }

        return startIndex;
	}

	/** Determines the index of the first unit that is relevant for the given offset range. */
	private static int determineStartIndex(int startOffset, int endOffset, TrackedElement element) {
		// Requires units sorted by start offset; the probe's text and end offset are ignored by
		// the comparator. With duplicate start offsets any matching index may be returned.
		int startIndex = Collections.binarySearch(element.getUnits(), new TrackedUnit("", startOffset, endOffset),
				Comparator.comparingInt(TrackedUnit::getStartOffset));

		if (startIndex < 0) {
			// Insertion point: index of the first unit starting after startOffset.
			startIndex = -startIndex - 1;
		}

		if (startIndex > 0) {
			// The preceding unit reaches past startOffset, so it covers the region start and
			// becomes the first unit.
			if (element.getUnits().get(startIndex - 1).getEndOffset() > startOffset) {
				startIndex--;
			}
		}

		// check if this unit starts after the end of our relevant area
		if (startIndex > 0 && startIndex < element.getUnits().size()) {
			// The region lies entirely in a gap; fall back to the unit before it. E.g. units 0-5
			// and 20-25 with region 8-10 give index 0.
			if (element.getUnits().get(startIndex).getStartOffset() > endOffset) {
				startIndex--;
			}
		}

		// the last unit could be after the end on its own
		if (startIndex >= element.getUnits().size()) {
			// A region after the last unit is clamped to the last unit.
			startIndex = element.getUnits().size() - 1;
		}
		return startIndex;
	}

	/**
	 * @return the index of the first content unit, or -1 if there is no context information.
	 */
	public int getContentStartUnitIndex() {
		return contentStartUnitIndex;
	}

	/**
	 * See {@link #getContent}.
	 */
	public int getContentLength() {
		return content.size();
	}

	/**
	 * Returns the internal lists directly, so changes by callers affect this context.
	 */
	List<TrackedUnit> getPreContext() {
		return preContext;
	}

	List<TrackedUnit> getContent() {
		return content;
	}

	List<TrackedUnit> getPostContext() {
		return postContext;
	}

	/**
	 * Stores a peer element (for incremental tracking).
	 */
	void setPeerElementForBranch(TrackedElement peerElement, int branchIndex) {
		// One peer per branch; a later call for the same branch replaces the earlier peer.
		this.peerElementsByBranchIndex.put(branchIndex, peerElement);
	}

	/**
	 * Retrieves a peer element (for incremental tracking) or null if the element could not be found.
	 */
	TrackedElement getPeerElementForBranch(int branchIndex) {
		return peerElementsByBranchIndex.get(branchIndex);
	}

	TrackedElement getElement() {
		return element;
	}

	/**
	 * Returns a (potentially multi-line) exact representation that includes the pre and post context and the
	 * content. The exact representation is supposed to be included in debug output and might help in mapping the
	 * debug output back to the original sources, as each unit is printed on a separate line.
	 *
	 * @param includeOffsets whether to include the unit offsets
	 */
	public String getExactRepresentation(boolean includeOffsets) {
		StringBuilder builder = new StringBuilder();
		TrackedUnitUtils.appendUnits(preContext, builder, includeOffsets);
		// "---" lines separate pre-context, content and post-context.
		builder.append(StringUtils.LINE_SEPARATOR).append("---");
		TrackedUnitUtils.appendUnits(content, builder, includeOffsets);
		builder.append(StringUtils.LINE_SEPARATOR).append("---");
		TrackedUnitUtils.appendUnits(postContext, builder, includeOffsets);
		return builder.toString();
	}

	@Override
	public String toString() {
		return getExactRepresentation(true);
	}
}

package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.base.Deletion;

/** Removes findings that lie in filtered regions (or outside) of the text of a file. */
public class FindingsDeletionFilterUtils {

	/**
	 * Returns a predicate that keeps a finding unless its primary location is a text region that lies outside
	 * the text or completely in filtered regions. Findings with other locations are kept.
	 */
	public static Predicate<DetachedFinding> createDeletionFilter(List<Deletion> filterDeletions, int textLength) {
		// Only the primary location decides. Findings without a text region location are always
		// kept.
		return finding -> !isFiltered(finding.getLocation(), filterDeletions, textLength);
	}

	/** Returns the findings that the {@link #createDeletionFilter(List, int) deletion filter} keeps. */
	public static <T extends DetachedFinding> ArrayList<T> filterFindings(Collection<T> findings,
			List<Deletion> filterDeletions, int textLength) {
		Predicate<DetachedFinding> filter = createDeletionFilter(filterDeletions, textLength);
		ArrayList<T> result = new ArrayList<>();
		for (T finding : findings) {
			if (filter.test(finding)) {
				result.add(finding);
			}
		}
		return result;
	}

	private static boolean isFiltered(ElementLocation location, List<Deletion> filterDeletions, int textLength) {
		if (!(location instanceof TextRegionLocation)) {
			return false;
		}
		TextRegionLocation region = (TextRegionLocation) location;
		int start = region.getRawStartOffset();
		int end = region.getRawEndOffset();
		// A region starting before the text or reaching past its end counts as filtered and is
		// dropped.
		if (start < 0 || start > textLength || end > textLength) {
			return true;
		}
		// The end offset is inclusive and the loop stops below textLength. One unfiltered offset
		// is enough to keep the finding.
		for (int offset = start; offset <= end && offset < textLength; ++offset) {
			if (!Deletion.isFilteredOffset(offset, filterDeletions)) {
				return false;
			}
		}
		// Reached when no offset was unfiltered. An empty region at the very end (start == end ==
		// textLength) is kept. A region with end < start is dropped.
		return start < textLength;
	}
}

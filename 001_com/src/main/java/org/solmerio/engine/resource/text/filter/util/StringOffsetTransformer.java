package org.solmerio.engine.resource.text.filter.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Translates between offsets of a text and of the filtered text that results from removing the
 * deletions from it.
 */
public class StringOffsetTransformer {

	/** The deletions, sorted by offset and merged where they overlap (gap flags are ignored). */
	private final List<int[]> deletedRanges = new ArrayList<>();

	/** Constructor. */
	public StringOffsetTransformer(List<Deletion> deletions) {
		List<Deletion> sorted = new ArrayList<>(deletions);
		// Sorting by start lets the merge below look only at the last range.
		Collections.sort(sorted);
		for (Deletion deletion : sorted) {
			// Empty and inverted deletions are dropped.
			if (deletion.getLength() <= 0) {
				continue;
			}
			int[] last = null;
			if (!deletedRanges.isEmpty()) {
				last = deletedRanges.get(deletedRanges.size() - 1);
			}
			// Touching ranges are merged too: [2,5) and [5,8) become [2,8).
			if (last != null && deletion.getStartOffset() <= last[1]) {
				last[1] = Math.max(last[1], deletion.getEndOffset());
			} else {
				deletedRanges.add(new int[] { deletion.getStartOffset(), deletion.getEndOffset() });
			}
		}
	}

	/** Returns the offset in the unfiltered text of the character at the offset of the filtered text. */
	public int getUnfilteredOffset(int filteredOffset) {
		int unfilteredOffset = filteredOffset;
		for (int[] range : deletedRanges) {
			// Compares against the running unfiltered offset, which needs sorted, merged ranges.
			// With ranges [2,5) and [10,12), filtered 4 gives 7, and filtered 7 gives 10 and then
			// 12.
			if (range[0] <= unfilteredOffset) {
				unfilteredOffset += range[1] - range[0];
			} else {
				break;
			}
		}
		return unfilteredOffset;
	}

	/** Returns whether the offset of the unfiltered text lies in a deletion. */
	public boolean isFilteredOffset(int unfilteredOffset) {
		for (int[] range : deletedRanges) {
			if (range[0] <= unfilteredOffset && unfilteredOffset < range[1]) {
				return true;
			}
			// The ranges are sorted, so no later range can contain the offset.
			if (range[0] > unfilteredOffset) {
				break;
			}
		}
		return false;
	}

	/** Returns the text without the deleted regions. */
	public String filterString(String text) {
		StringBuilder filtered = new StringBuilder(text.length());
		int position = 0;
		for (int[] range : deletedRanges) {
			// Clamped to the text length, so deletions reaching past the end of the text are
			// tolerated.
			int start = Math.min(range[0], text.length());
			if (start > position) {
				filtered.append(text, position, start);
			}
			// The max keeps the position from moving backwards.
			position = Math.max(position, Math.min(range[1], text.length()));
		}
		if (position < text.length()) {
			filtered.append(text, position, text.length());
		}
		return filtered.toString();
	}
}

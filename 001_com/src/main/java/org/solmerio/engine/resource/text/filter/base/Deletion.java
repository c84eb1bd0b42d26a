package org.solmerio.engine.resource.text.filter.base;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A region of a text that a filter removes from the analysed text (e.g. generated code or a
 * banner), while it stays in the displayed text. Offsets refer to the unfiltered text; the end
 * is exclusive.
 */
public class Deletion implements Serializable, Comparable<Deletion> {

	private static final long serialVersionUID = 1L;

	/** The first deleted offset. */
	private final int startOffset;

	/** The offset after the last deleted character. */
	private final int endOffset;

	/**
	 * Whether the deletion is a gap, i.e. the text before and after it must not be treated as
	 * adjacent (e.g. tokens are not joined across it).
	 */
	private final boolean isGap;

	/** Constructor. */
	public Deletion(int startOffset, int endOffset, boolean isGap) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.isGap = isGap;
	}

	/** @see #startOffset */
	public int getStartOffset() {
		return startOffset;
	}

	/** @see #endOffset */
	public int getEndOffset() {
		return endOffset;
	}

	/** @see #isGap */
	public boolean isGap() {
		return isGap;
	}

	/** Returns the number of deleted characters. */
	public int getLength() {
		// The constructor does not check the offsets; a deletion whose end lies before its start
		// gives a negative length.
		return endOffset - startOffset;
	}

	/** Returns whether the deletion contains the offset. */
	public boolean contains(int offset) {
		// The end is exclusive: a deletion from 3 to 5 contains 3 and 4 but not 5.
		return startOffset <= offset && offset < endOffset;
	}

	/** Returns whether the (unfiltered) offset lies in one of the deletions. */
	public static boolean isFilteredOffset(int offset, List<Deletion> deletions) {
		// A linear search, so the deletions need not be sorted.
		for (Deletion deletion : deletions) {
			if (deletion.contains(offset)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(Deletion other) {
		// Orders by start, then by end. The gap flag is not compared, so deletions that differ
		// only in it compare as 0 while not being equal.
		int result = Integer.compare(startOffset, other.startOffset);
		if (result == 0) {
			result = Integer.compare(endOffset, other.endOffset);
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Deletion)) {
			return false;
		}
		Deletion otherDeletion = (Deletion) other;
		return startOffset == otherDeletion.startOffset && endOffset == otherDeletion.endOffset
				&& isGap == otherDeletion.isGap;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals.
		return Objects.hash(startOffset, endOffset, isGap);
	}

	@Override
	public String toString() {
		// Gives, for example, "[3-7 gap]".
		return "[" + startOffset + "-" + endOffset + (isGap ? " gap" : "") + "]";
	}
}

package org.solmerio.lib.commons.string;

import java.util.Arrays;

import org.solmerio.lib.commons.collections.IntList;

/**
 * Converts between character offsets (0-based) and line numbers (1-based) of a text. Line breaks of all
 * platforms ("\r\n", "\n" and "\r") are recognized.
 */
public class LineOffsetConverter {

	/** The offsets at which the lines start; index 0 holds line 1. */
	private final int[] lineStartOffsets;

	/** The length of the text. */
	private final int textLength;

	/** Constructor. */
	public LineOffsetConverter(String text) {
		IntList starts = new IntList();
		starts.add(0);
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			// A "\r\n" pair is a single break. Skipping the '\n' keeps it from adding a second
			// line start. For example, "a\r\nb" gives starts 0 and 3.
			if (character == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
				i++;
				// Once the '\n' is skipped, the next line starts right after it.
				starts.add(i + 1);
			} else if (character == '\n' || character == '\r') {
				// A trailing break adds a start equal to the text length. For example, "a\n" gives
				// starts 0 and 2, which is two lines.
				starts.add(i + 1);
			}
		}
		this.lineStartOffsets = starts.toArray();
		this.textLength = text.length();
	}

	/** Returns the line (1-based) that holds the offset. Offsets beyond the text give the last line. */
	public int getLine(int offset) {
		// Negative offsets are rejected, so the search below only sees offsets of at least 0.
		if (offset < 0) {
			throw new IllegalArgumentException("Offset must not be negative: " + offset);
		}
		// The array is strictly ascending, which binary search needs.
		int index = Arrays.binarySearch(lineStartOffsets, offset);
		if (index >= 0) {
			// An offset equal to a line start is that line's first character. The index is
			// 0-based, so add one.
			return index + 1;
		}
		// Otherwise binarySearch returns -(insertion point) - 1, and the insertion point is the
		// number of starts at or below the offset, which is the line. For example, starts [0, 3]
		// and offset 2 give -2, so the result is 1.
		return -index - 1;
	}

	/** Returns the offset at which the line (1-based) starts. */
	public int getOffset(int line) {
		// Lines outside 1..getLineCount() would index out of the array.
		if (!isValidLine(line)) {
			throw new IllegalArgumentException("Invalid line " + line + "; the text has " + getLineCount() + " lines.");
		}
		return lineStartOffsets[line - 1];
	}


	/** Returns whether the text has the line (1-based). */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= lineStartOffsets.length;
	}

	/** Returns the number of lines of the text. */
	public int getLineCount() {
		return lineStartOffsets.length;
	}
}

package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.algo.Diff;

/**
 * Compares two texts line by line and describes the lines that were removed from the left text and added
 * to the right text.
 */
public class LineBasedDiffer {

	/** Whether lines are compared without their leading and trailing whitespace. */
	private final boolean ignoreSurroundingWhitespace;

	/** Constructor. */
	public LineBasedDiffer(boolean ignoreSurroundingWhitespace) {
		this.ignoreSurroundingWhitespace = ignoreSurroundingWhitespace;
	}

	/** Compares the texts and returns the changed lines (without line breaks) as offset regions. */
	public DiffDescription performDiff(String left, String right) {
		List<int[]> leftLines = splitLines(left);
		List<int[]> rightLines = splitLines(right);
		Diff.Delta<String> delta = Diff.computeDelta(lineTexts(left, leftLines), lineTexts(right, rightLines));
		List<Integer> leftRegions = new ArrayList<>();
		List<Integer> rightRegions = new ArrayList<>();
		for (int i = 0; i < delta.getSize(); i++) {
			int position = delta.getPosition(i);
			if (position < 0) {
				int[] line = leftLines.get(-position - 1);
				leftRegions.add(line[0]);
				leftRegions.add(line[1]);
			} else {
				int[] line = rightLines.get(position - 1);
				rightRegions.add(line[0]);
				rightRegions.add(line[1]);
			}
		}
		return new DiffDescription(leftRegions, rightRegions);
	}

	/** Returns the compared text of each line. */
	private List<String> lineTexts(String text, List<int[]> lines) {
		List<String> result = new ArrayList<>(lines.size());
		for (int[] line : lines) {
			String lineText = text.substring(line[0], line[1]);
			if (ignoreSurroundingWhitespace) {
				// Trimming affects only the comparison; the reported regions still span the whole
				// line, including its surrounding whitespace.
				lineText = lineText.trim();
			}
			result.add(lineText);
		}
		return result;
	}

	/** Returns the start (inclusive) and end (exclusive, before the line break) offsets of the lines. */
	private static List<int[]> splitLines(String text) {
		List<int[]> lines = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			if (character == '\n' || character == '\r') {
				// The end offset excludes the break. "\r\n" counts as one break, so "a\r\nb" gives
				// [0,1] and [3,4] with no empty line between them.
				lines.add(new int[] { start, i });
				if (character == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				start = i + 1;
			}
		}
		// The text after the last break is always added, so an empty text, or one ending in a
		// break, yields a trailing empty line [length, length].
		lines.add(new int[] { start, text.length() });
		return lines;
	}
}

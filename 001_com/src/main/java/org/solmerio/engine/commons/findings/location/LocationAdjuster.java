package org.solmerio.engine.commons.findings.location;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

/**
 * Maps locations in an original text (e.g. the version of a file a report was created for) to
 * the corresponding locations in an adjusted text (e.g. the current version of that file). The
 * texts are compared line by line; a line that is unchanged in the adjusted text is mapped to
 * its counterpart. A text region can be mapped if its first and last line are unchanged; changes
 * inside the region are allowed.
 */
public class LocationAdjuster implements ILineAdjuster {

	/** The original text. */
	private final String originalText;

	/** The adjusted text. */
	private final String adjustedText;

	/**
	 * The uniform path given to adjusted locations or {@code null} to keep the uniform path of
	 * each location.
	 */
	private final String adjustedUniformPath;

	/** Start offsets of the lines of the original text. */
	private final int[] originalLineStarts;

	/** Start offsets of the lines of the adjusted text. */
	private final int[] adjustedLineStarts;

	/**
	 * For each line index (0-based) of the original text the index of the corresponding line in
	 * the adjusted text or -1.
	 */
	private final int[] lineMapping;

	/** Constructor. */
	public LocationAdjuster(String originalText, String adjustedText) {
		this(originalText, adjustedText, null);
	}

	/**
	 * Constructor.
	 *
	 * @param adjustedUniformPath
	 *            the uniform path of the adjusted text; adjusted locations refer to it.
	 */
	public LocationAdjuster(String originalText, String adjustedText, String adjustedUniformPath) {
		this.originalText = originalText;
		this.adjustedText = adjustedText;
		this.adjustedUniformPath = adjustedUniformPath;
		this.originalLineStarts = computeLineStarts(originalText);
		this.adjustedLineStarts = computeLineStarts(adjustedText);
		this.lineMapping = computeLineMapping();
	}

	/** Returns the start offsets of the lines of the text (lines are separated by '\n'). */
	/* package */ static int[] computeLineStarts(String text) {
		// Starts with room for 16 lines and doubles when full.
		int[] starts = new int[16];
		int count = 0;
		starts[count++] = 0;
		for (int i = 0; i < text.length(); i++) {
			// A '\n' that is the last character starts no new line. So "a\nb\n" has starts [0, 2]
			// (two lines), "\n\n" has [0, 1], and "" has the single start 0. This matches how the
			// diff counts lines.
			if (text.charAt(i) == '\n' && i + 1 < text.length()) {
				if (count == starts.length) {
					starts = Arrays.copyOf(starts, count * 2);
				}
				starts[count++] = i + 1;
			}
		}
		return Arrays.copyOf(starts, count);
	}

	/** Computes {@link #lineMapping} from a line diff of both texts. */
	private int[] computeLineMapping() {
		int[] mapping = new int[originalLineStarts.length];
		Arrays.fill(mapping, -1);
		// Identical texts skip the diff and map each line to itself.
		if (originalText.equals(adjustedText)) {
			for (int i = 0; i < mapping.length; i++) {
				mapping[i] = i;
			}
			return mapping;
		}
		// The diff compares the UTF-8 bytes of whole lines. RawTextComparator.DEFAULT ignores no
		// whitespace, so a line that differs only in '\r' or indentation counts as changed.
		RawText original = new RawText(originalText.getBytes(StandardCharsets.UTF_8));
		RawText adjusted = new RawText(adjustedText.getBytes(StandardCharsets.UTF_8));
		EditList edits = new HistogramDiff().diff(RawTextComparator.DEFAULT, original, adjusted);
		int originalLine = 0;
		int adjustedLine = 0;
		for (Edit edit : edits) {
			// Lines before an edit are unchanged and map one to one. Lines inside an edit keep -1.
			while (originalLine < edit.getBeginA()) {
				setMapping(mapping, originalLine++, adjustedLine++);
			}
			// Jump past the edit in both texts. For an insertion the original range is empty, so
			// only the adjusted line moves on. Example: "a\nb\nc" against "a\nx\nb\nc" maps 0→0,
			// 1→2 and 2→3, so adjustLine(2) is 3.
			originalLine = edit.getEndA();
			adjustedLine = edit.getEndB();
		}
		while (originalLine < original.size()) {
			setMapping(mapping, originalLine++, adjustedLine++);
		}
		return mapping;
	}

	/** Stores a mapped line if both lines exist. */
	private void setMapping(int[] mapping, int originalLine, int adjustedLine) {
		// A line outside either text is left at -1, rather than throwing.
		if (originalLine < mapping.length && adjustedLine < adjustedLineStarts.length) {
			mapping[originalLine] = adjustedLine;
		}
	}

	@Override
	public int adjustLine(int originalLine) {
		// Lines are 1-based. 0, negative numbers and lines past the end all give -1.
		if (originalLine < 1 || originalLine > lineMapping.length) {
			return -1;
		}
		int adjusted = lineMapping[originalLine - 1];
		if (adjusted < 0) {
			return -1;
		}
		return adjusted + 1;
	}

	/**
	 * Adjusts a location. Text regions are mapped as in {@link #adjustLocation(TextRegionLocation)};
	 * other locations only get the adjusted uniform path. Returns {@code null} if the location
	 * cannot be mapped.
	 */
	public ElementLocation adjustLocation(ElementLocation location) {
		if (location instanceof TextRegionLocation) {
			return adjustLocation((TextRegionLocation) location);
		}
		// Without an adjusted path, other locations come back as the same instance. Only text
		// regions can yield null.
		if (adjustedUniformPath == null) {
			return location;
		}
		if (location instanceof QualifiedNameLocation) {
			// Checked before the general case, so the qualified name is kept. The reported
			// location is kept too.
			return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
					location.getLocation(), adjustedUniformPath);
		}
		return new ElementLocation(location.getLocation(), adjustedUniformPath);
	}

	/**
	 * Adjusts a text region. Returns {@code null} if the first or last line of the region was
	 * changed or deleted in the adjusted text (or lies outside the original text).
	 */
	public TextRegionLocation adjustLocation(TextRegionLocation location) {
		String uniformPath = location.getUniformPath();
		if (adjustedUniformPath != null) {
			uniformPath = adjustedUniformPath;
		}
		int startLine = adjustLine(location.getRawStartLine());
		int endLine = adjustLine(location.getRawEndLine());
		// Needs both boundary lines unchanged and still in order; changes between them are
		// allowed.
		if (startLine < 0 || endLine < 0 || endLine < startLine) {
			return null;
		}
		// A negative offset means the region has no offsets. Then only the lines are adjusted, and
		// the offsets stay -1.
		if (location.getRawStartOffset() < 0 || location.getRawEndOffset() < 0) {
			return new TextRegionLocation(location.getLocation(), uniformPath, -1, -1, startLine, endLine);
		}
		int startOffset = adjustOffset(location.getRawStartOffset(), location.getRawStartLine(), startLine);
		int endOffset = adjustOffset(location.getRawEndOffset(), location.getRawEndLine(), endLine);
		if (startOffset < 0 || endOffset < startOffset) {
			return null;
		}
		return new TextRegionLocation(location.getLocation(), uniformPath, startOffset, endOffset, startLine, endLine);
	}

	/**
	 * Moves an offset on an unchanged original line to the same column of the adjusted line.
	 * Returns -1 if the offset does not lie on the given line.
	 */
	private int adjustOffset(int offset, int originalLine, int adjustedLine) {
		// originalLine was already checked by adjustLine, so it is within the original line
		// starts.
		int lineStart = originalLineStarts[originalLine - 1];
		int column = offset - lineStart;
		int lineEnd = originalText.length();
		if (originalLine < originalLineStarts.length) {
			lineEnd = originalLineStarts[originalLine];
		}
		// The offset must lie on its own line: not before the start and not at or past the next
		// line's start. The second condition lets offset 0 of an empty text through.
		if (column < 0 || (offset >= lineEnd && offset > lineStart)) {
			return -1;
		}
		// Keeps the column on the unchanged line. For example, offset 13 on a line starting at 10
		// is column 3, which gives 23 when the adjusted line starts at 20. The result is capped at
		// the last character of the adjusted text, or 0 if it is empty.
		return Math.min(adjustedLineStarts[adjustedLine - 1] + column, Math.max(adjustedText.length() - 1, 0));
	}
}

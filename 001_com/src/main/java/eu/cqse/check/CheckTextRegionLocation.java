package eu.cqse.check;

import java.util.Objects;

/**
 * A text region in an element (given by raw offsets and lines) that checks use for locations of
 * findings, also in other elements.
 */
public class CheckTextRegionLocation {

	/** The uniform path of the element. */
	public final String uniformPath;

	/** The raw (unfiltered) start offset. */
	public final int rawStartOffset;

	/** The raw (unfiltered) end offset (inclusive). */
	public final int rawEndOffset;

	/** The raw start line (1-based). */
	public final int rawStartLine;

	/** The raw end line (1-based). */
	public final int rawEndLine;

	/** Constructor. */
	public CheckTextRegionLocation(String uniformPath, int rawStartOffset, int rawEndOffset, int rawStartLine,
			int rawEndLine) {
		this.uniformPath = uniformPath;
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Also false for null; instances of subclasses can be equal.
		if (!(other instanceof CheckTextRegionLocation)) {
			return false;
		}
		CheckTextRegionLocation location = (CheckTextRegionLocation) other;
		// uniformPath must not be null here, or this throws a NullPointerException.
		return uniformPath.equals(location.uniformPath) && rawStartOffset == location.rawStartOffset
				&& rawEndOffset == location.rawEndOffset && rawStartLine == location.rawStartLine
				&& rawEndLine == location.rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same five fields equals compares, so equal locations share a hash.
		return Objects.hash(uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}
}

package org.solmerio.engine.commons.findings.location;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The location of a finding in a text region of an element. The region is given by raw
 * (unfiltered) offsets (0-based, end inclusive) and raw lines (1-based, end inclusive). Offsets
 * may be -1 if only the lines are known.
 */
public class TextRegionLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	/** The raw start offset (0-based) or -1 if unknown. */
	@JsonProperty("rawStartOffset")
	private final int rawStartOffset;

	/** The raw end offset (0-based, inclusive) or -1 if unknown. */
	@JsonProperty("rawEndOffset")
	private final int rawEndOffset;

	/** The raw start line (1-based). */
	@JsonProperty("rawStartLine")
	private final int rawStartLine;

	/** The raw end line (1-based, inclusive). */
	@JsonProperty("rawEndLine")
	private final int rawEndLine;

	/** Constructor. */
	@JsonCreator
	public TextRegionLocation(@JsonProperty(LOCATION_PROPERTY) String location,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath, @JsonProperty("rawStartOffset") int rawStartOffset,
			@JsonProperty("rawEndOffset") int rawEndOffset, @JsonProperty("rawStartLine") int rawStartLine,
			@JsonProperty("rawEndLine") int rawEndLine) {
		// Values are stored without range checks. A line-only region passes -1 for both offsets.
		super(location, uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** @see #rawStartOffset */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** @see #rawEndOffset */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** @see #rawStartLine */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** @see #rawEndLine */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** Returns the uniform path with the line region, e.g. "src/A.java:3-5". */
	@Override
	public String toLocationString() {
		// Offsets are left out of the string. Two regions that differ only in offsets give the
		// same string, e.g. "src/A.java:3-3", but are not equal.
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}

	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		// This line only runs when super.equals is true, so the cast depends on that check turning
		// away objects of other classes.
		TextRegionLocation otherLocation = (TextRegionLocation) other;
		// Offsets are compared as well. A region with offsets -1 differs from the same lines with
		// known offsets.
		return rawStartOffset == otherLocation.rawStartOffset && rawEndOffset == otherLocation.rawEndOffset
				&& rawStartLine == otherLocation.rawStartLine && rawEndLine == otherLocation.rawEndLine;
	}

	@Override
	public int hashCode() {
		// The hash uses the same fields as equals.
		return Objects.hash(super.hashCode(), rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}
}

package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Represents a range and is an input entity to create a comment on Gerrit.
 */
public class CommentRange {

	private static final String START_LINE_PROPERTY = "start_line";
	private static final String END_LINE_PROPERTY = "end_line";
	private static final String START_CHARACTER_PROPERTY = "start_character";
	private static final String END_CHARACTER_PROPERTY = "end_character";

	/** The start line number of the range. */
	@JsonProperty(START_LINE_PROPERTY)
	private final int startLine;

	/** The end line number of the range. */
	@JsonProperty(END_LINE_PROPERTY)
	private final int endLine;

	/**
	 * The character position in the start line. 0 for the first character.
	 * <p>
	 * Currently not used by Melnevo.
	 */
	@JsonProperty(START_CHARACTER_PROPERTY)
	private final int startCharacter;

	/**
	 * The character position in the end line.
	 * <p>
	 * Currently not used by Melnevo.
	 */
	@JsonProperty(END_CHARACTER_PROPERTY)
	private final int endCharacter;

	/**
	 * Constructor.
	 */
	@JsonCreator
	private CommentRange(@JsonProperty(START_LINE_PROPERTY) int startLine,
			@JsonProperty(END_LINE_PROPERTY) int endLine,
			@JsonProperty(START_CHARACTER_PROPERTY) int startCharacter,
			@JsonProperty(END_CHARACTER_PROPERTY) int endCharacter) {
		// Jackson uses this private constructor. Code creates ranges only through the public
		// constructors, which always set the character offsets to 0.
		this.startLine = startLine;
		this.endLine = endLine;
		this.startCharacter = startCharacter;
		this.endCharacter = endCharacter;
	}

	/**
	 * Constructor.
	 */
	public CommentRange(TextRegionLocation location) {
		// Raw line numbers from the location are passed through unchanged as the range's start and
		// end lines.
		this(location.getRawStartLine(), location.getRawEndLine(), 0, 0);
	}

	/**
	 * Constructor.
	 */
	public CommentRange(int line) {
		// A single-line range: line 42 gives start_line 42, end_line 42 and both character offsets
		// 0.
		this(line, line, 0, 0);
	}
}

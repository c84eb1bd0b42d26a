package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.comments.IReviewComment;

/**
 * Comment information that can be used to upload static code analysis results
 * back to Gerrit.
 */
public class CommentInput {

	private static final String PATH_PROPERTY = "path";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String RANGE_PROPERTY = "range";
	private static final String UNRESOLVED_PROPERTY = "unresolved";

	/**
	 * The path to the file the comment applies to. This needs to match the path in
	 * the diff.
	 */
	@JsonProperty(PATH_PROPERTY)
	private final String path;

	/** The comment message */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/** The range of the comment */
	@JsonProperty(RANGE_PROPERTY)
	private final CommentRange range;

	/**
	 * The flag indicating whether the comment represents an unresolved comment or
	 * not
	 */
	@JsonProperty(UNRESOLVED_PROPERTY)
	private final boolean unresolved; // NOSONAR

	/**
	 * Constructor used for JSON deserialization.
	 */
	@JsonCreator
	public CommentInput(@JsonProperty(PATH_PROPERTY) String path, @JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(RANGE_PROPERTY) CommentRange range,
			@JsonProperty(UNRESOLVED_PROPERTY) boolean unresolved) {
		// Jackson uses this constructor because the fields are final.
		this.path = path;
		this.message = message;
		this.range = range;
		this.unresolved = unresolved;
	}

	/**
	 * Constructor.
	 */
	public CommentInput(IReviewComment reviewComment) {
		// Comments built from findings are always unresolved and cover a single line, the
		// comment's start line. The path is the uniform path, which must match Gerrit's diff path
		// or the comment cannot be placed.
		this(reviewComment.getLocation().getUniformPath(), createMessage(reviewComment),
				new CommentRange(reviewComment.getStartLine()), true);
	}

	/** Returns an assessment icon and the message of the finding. */
	private static String createMessage(IReviewComment reviewComment) {
		StringBuilder sb = new StringBuilder();
		// Yellow and red findings get distinct icon code points prepended, and any other
		// assessment gets none. The leading space is appended in every case, so a message without
		// an icon starts with " ".
		switch (reviewComment.getAssessment()) {
		case YELLOW:
			sb.appendCodePoint(0x26A0);
			break;
		case RED:
			sb.appendCodePoint(0x26D4);
			break;
		default:
			break;
		}
		sb.append(" ").append(reviewComment.getText());
		return sb.toString();
	}

	/**
	 * Used as the grouping key when ReviewInput collects comments per file.
	 */
	public String getPath() {
		return path;
	}
}

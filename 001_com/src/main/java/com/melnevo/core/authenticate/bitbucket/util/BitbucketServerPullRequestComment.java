package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** Comments on pull requests of the Bitbucket Server REST API. */
public class BitbucketServerPullRequestComment {

	/** A page of comments. */
	public static class PullRequestComments extends BitbucketPagination<PullRequestComment> {
		// the values are the comments
	}

	/** A comment with its replies. */
	public static class PullRequestComment {

		/** ID of the comment. */
		@JsonProperty("id")
		private long id;

		/** Version, needed for deleting. */
		@JsonProperty("version")
		private long version;

		/** Text of the comment (markdown). */
		@JsonProperty("text")
		private String text;

		/** The replies. */
		@JsonProperty("comments")
		private List<PullRequestComment> replies = new ArrayList<>();

		/** @see #id */
		public long getId() {
			return id;
		}

		/** @see #version */
		public long getVersion() {
			return version;
		}

		/** @see #text */
		public String getText() {
			return text;
		}

		/** @see #replies */
		public List<PullRequestComment> getReplies() {
			// Never null. When the JSON gave null, a fresh list is returned, so changes to it are
			// not kept in the comment.
			if (replies == null) {
				return new ArrayList<>();
			}
			return replies;
		}
	}

	/** A new comment on a line of a file of the diff of a pull request. */
	public static class PullRequestInlineComment {

		/** Text of the comment (markdown). */
		@JsonProperty("text")
		private final String text;

		/** The location of the comment. */
		@JsonProperty("anchor")
		private final Anchor anchor;

		/**
		 * Constructor.
		 *
		 * @param line     the line in the new version of the file for "ADDED" lines,
		 *                 in the old version for "CONTEXT" and "REMOVED" lines.
		 * @param lineType "ADDED", "REMOVED" or "CONTEXT".
		 */
		public PullRequestInlineComment(String text, String fromHash, String toHash, String path, String srcPath,
				int line, String lineType) {
			// Callers give only the line data. The anchor derives fileType from lineType, so line
			// and lineType must describe the same side of the diff.
			this.text = text;
			this.anchor = new Anchor(fromHash, toHash, path, srcPath, line, lineType);
		}

		/** @see #text */
		public String getText() {
			return text;
		}
	}

	/** Location of an inline comment. */
	private static class Anchor {

		/** Line type of added lines. */
		private static final String ADDED_LINE_TYPE = "ADDED";

		/** Commit the diff starts at. */
		@JsonProperty("fromHash")
		private final String fromHash;

		/** Commit the diff ends at. */
		@JsonProperty("toHash")
		private final String toHash;

		/** Path of the file in the new version. */
		@JsonProperty("path")
		private final String path;

		/** Path of the file in the old version. */
		@JsonProperty("srcPath")
		private final String srcPath;

		/** The line. */
		@JsonProperty("line")
		private final int line;

		/** Type of the line. */
		@JsonProperty("lineType")
		private final String lineType;

		/** Version of the file the line refers to: "TO" (new) or "FROM" (old). */
		@JsonProperty("fileType")
		private final String fileType;

		/** The diff is the effective diff of the pull request. */
		@JsonProperty("diffType")
		private final String diffType = "EFFECTIVE";

		private Anchor(String fromHash, String toHash, String path, String srcPath, int line, String lineType) {
			this.fromHash = fromHash;
			this.toHash = toHash;
			this.path = path;
			this.srcPath = srcPath;
			this.line = line;
			this.lineType = lineType;
			// Only "ADDED" lines refer to the new file ("TO"). "REMOVED", "CONTEXT", a null type
			// and any other value all refer to the old one ("FROM"). The comparison is
			// case-sensitive.
			if (ADDED_LINE_TYPE.equals(lineType)) {
				this.fileType = "TO";
			} else {
				this.fileType = "FROM";
			}
		}
	}
}

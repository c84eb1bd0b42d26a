package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A position object in GitLab is used to pin a note onto a position in a file.
 * This class represents only a minimal subset of the fields Gitlab uses.
 */
public class GitLabPosition {

	/** The BASE commit of the DiffRefs object */
	@JsonProperty("base_sha")
	private String baseSha;

	/** The START commit of the DiffRefs object */
	@JsonProperty("start_sha")
	private String startSha;

	/** The HEAD commit of the DiffRefs object */
	@JsonProperty("head_sha")
	private String headSha;

	/** The position type, "text" by default */
	@JsonProperty("position_type")
	private String positionType = "text";

	/** The old line the note should be pinned to */
	@JsonProperty("old_line")
	private Integer oldLine;

	/** The new line the note should be pinned to */
	@JsonProperty("new_line")
	private int newLine;

	/** The new path of the position */
	@JsonProperty("new_path")
	private String newPath;

	/** The old path of the position */
	@JsonProperty("old_path")
	private String oldPath;

	/** Constructor for serialization */
	public GitLabPosition() {
	}

	/**
	 * Creates a position object for GitLab. This is used to pin a comment (also called note in gitlab) to a specific
	 * line.
	 *
	 * @param diffRefs The diffrefs object with base, start and head shas.
	 * @param oldLine  The old line.
	 * @param newLine  The new line.
	 * @param oldPath  path of the old file.
	 * @param newPath  path of the new file.
	 */
	public GitLabPosition(GitLabDiffRefs diffRefs, Integer oldLine, int newLine, String oldPath,
			String newPath) {
		baseSha = diffRefs.getBaseSha();
		startSha = diffRefs.getStartSha();
		headSha = diffRefs.getHeadSha();
		this.newLine = newLine;
		this.newPath = newPath;
		// This assignment is overwritten two lines later by oldPath, so only the oldPath argument
		// takes effect.
		this.oldPath = newPath;
		// Integer, not int, so that a null old line can be passed for added lines and serialized
		// as null.
		this.oldLine = oldLine;
		this.oldPath = oldPath;
	}

	@Override
	public String toString() {
		return "GitLabPosition{" + "baseSha='" + baseSha + '\'' + ", startSha='" + startSha + '\'' + ", headSha='"
				+ headSha + '\'' + ", positionType='" + positionType + '\'' + ", oldLine=" + oldLine + ", newLine="
				+ newLine + ", newPath='" + newPath + '\'' + ", oldPath='" + oldPath + '\'' + '}';
	}
}

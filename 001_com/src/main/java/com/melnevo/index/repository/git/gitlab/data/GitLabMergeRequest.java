package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** A merge request object in GitLab. */
public class GitLabMergeRequest {

	/** The ID of this merge request. */
	@JsonProperty("iid")
	private int iid;

	/** The title of this merge request. */
	@JsonProperty("title")
	private String title;

	/** The state of this merge request. (opened, closed, ...) */
	@JsonProperty("state")
	private String state;

	/** The description of this merge request. */
	@JsonProperty("description")
	private String description;

	/** The source project id. */
	@JsonProperty("source_project_id")
	private int sourceProjectId;

	/** The target project id. */
	@JsonProperty("target_project_id")
	private int targetProjectId;

	/** The source branch that is getting merged. */
	@JsonProperty("source_branch")
	private String sourceBranch;

	/** The target branch this merge request is merging into. */
	@JsonProperty("target_branch")
	private String targetBranch;

	/** The SHA of the HEAD commit on the source branch. */
	@JsonProperty("sha")
	private String sha;

	/** The diffRefs of this MR. */
	@JsonProperty("diff_refs")
	private GitLabDiffRefs diffRefs;

	/** The changes that are being applied. */
	@JsonProperty("changes")
	private List<GitLabChange> changes;

	/**
	 * Returns a set containing all the paths that have changes inside this merge request.
	 * 
	 * @return A set that contains all paths.
	 */
	public Set<String> getPaths() {
		// Changes are absent unless the response included them, so both null and empty yield an
		// empty set.
		if (changes == null || changes.isEmpty()) {
			return Collections.emptySet();
		}

		// Only new paths are collected, so a renamed file appears under its new name and
		// duplicates collapse into one entry.
		return changes.stream().map(GitLabChange::getNewPath).collect(Collectors.toSet());
	}

	/** Gets The ID of this merge request. */
	public int getId() {
		// Returns the iid, which is unique only within the project, not the global id.
		return iid;
	}

	/** Gets the title of this merge request. */
	public String getTitle() {
		return title;
	}

	/** The description of this merge request. */
	public String getDescription() {
		return description;
	}

	/** The state of this merge request (opened, closed, ...). */
	public String getState() {
		return state;
	}

	/** Gets the SHA of the head commit. */
	public String getSha() {
		return sha;
	}

	/** Gets the source branch of this merge request - the one that gets merged. */
	public String getSourceBranch() {
		return sourceBranch;
	}

	/** Gets the target branch for this merge request. */
	public String getTargetBranch() {
		return targetBranch;
	}

	/** Gets the source project id. */
	public int getSourceProjectId() {
		return sourceProjectId;
	}

	/** Gets target project id. */
	public int getTargetProjectId() {
		return targetProjectId;
	}

	/** Gets diffRefs. */
	public GitLabDiffRefs getDiffRefs() {
		return diffRefs;
	}

	/** Gets the changes. */
	public List<GitLabChange> getChanges() {
		return changes;
	}

	@Override
	public String toString() {
		// The source branch is not included in this string.
		return "GitLabMergeRequest{" + "iid=" + iid + ", title='" + title + '\'' + ", state='" + state + '\''
				+ ", description='" + description + '\'' + ", sourceProjectId=" + sourceProjectId
				+ ", targetProjectId=" + targetProjectId + ", targetBranch='" + targetBranch + '\'' + ", sha='" + sha
				+ '\'' + ", diffRefs=" + diffRefs + ", changes=" + changes + '}';
	}
}

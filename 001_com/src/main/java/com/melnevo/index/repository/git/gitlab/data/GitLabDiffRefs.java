package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The commits that a GitLab merge request's diff is computed between. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLabDiffRefs {

	/** The merge base of source and target branch. */
	@JsonProperty("base_sha")
	private String baseSha;

	/** The target branch's commit that the diff starts at. */
	@JsonProperty("start_sha")
	private String startSha;

	/** The head commit of the source branch. */
	@JsonProperty("head_sha")
	private String headSha;

	/** Gets the base commit. */
	public String getBaseSha() {
		// Any SHA is null when its JSON field is absent; unknown JSON fields are ignored because
		// of the class annotation.
		return baseSha;
	}

	/** Gets the start commit. */
	public String getStartSha() {
		return startSha;
	}

	/** Gets the head commit. */
	public String getHeadSha() {
		return headSha;
	}

	@Override
	public String toString() {
		return "GitLabDiffRefs{baseSha='" + baseSha + "', startSha='" + startSha + "', headSha='" + headSha + "'}";
	}
}

package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Represents a GitLab project */
public class GitLabProject {

	/** The id of this project. */
	@JsonProperty("id")
	private int id;

	/** Url of the repository in HTTPS config format */
	@JsonProperty("http_url_to_repo")
	private String httpUrlToRepo;

	/**
	 * Gets the repository URL in HTTPS format.
	 *
	 * @return repository URL.
	 */
	public String getHttpUrlToRepo() {
		// Only the HTTPS clone URL is mapped; other URL forms in the response are ignored.
		return httpUrlToRepo;
	}

	@Override
	public String toString() {
		return "GitLabProject{" + "id=" + id + ", httpUrlToRepo='" + httpUrlToRepo + '\'' + '}';
	}
}

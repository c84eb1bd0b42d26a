package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A repository a GitHub app installation can access. */
public class InstallationRepository {

	/** ID of the repository. */
	@JsonProperty("id")
	private long id;

	/** Name of the repository (without owner). */
	@JsonProperty("name")
	private String name;

	/** Name with owner, e.g. "my-team/awesome-repository". */
	@JsonProperty("full_name")
	private String fullName;

	/** URL to clone the repository via HTTPS. */
	@JsonProperty("clone_url")
	private String cloneUrl;

	/** @see #id */
	public long getId() {
		// This is 0 when the JSON has no id.
		return id;
	}

	/** @see #name */
	public String getName() {
		// This may be null; getRepositoryByName skips such entries.
		return name;
	}

	/** @see #fullName */
	public String getFullName() {
		return fullName;
	}

	/** @see #cloneUrl */
	public String getCloneUrl() {
		return cloneUrl;
	}
}

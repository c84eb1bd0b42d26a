package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Build status of a commit as accepted by Bitbucket Cloud and Bitbucket
 * Server.
 */
public class CommitStatus {

	/** State of a successful build. */
	public static final String STATE_SUCCESSFUL = "SUCCESSFUL";

	/** State of a failed build. */
	public static final String STATE_FAILED = "FAILED";

	/** State of a running build. */
	public static final String STATE_IN_PROGRESS = "INPROGRESS";

	/** State: one of the STATE constants. */
	@JsonProperty("state")
	private final String state;

	/** Key identifying the status, so that later statuses replace earlier ones. */
	@JsonProperty("key")
	private final String key;

	/** Name shown for the status. */
	@JsonProperty("name")
	private final String name;

	/** URL the status links to. */
	@JsonProperty("url")
	private final String url;

	/** Description shown for the status. */
	@JsonProperty("description")
	private final String description;

	/** Constructor. */
	public CommitStatus(String state, String key, String name, String url, String description) {
		// No value is checked here. state should be one of the STATE constants. Reusing the key
		// for the same commit replaces the earlier status instead of adding another.
		this.state = state;
		this.key = key;
		this.name = name;
		this.url = url;
		this.description = description;
	}

	/** @see #state */
	public String getState() {
		return state;
	}

	/** @see #key */
	public String getKey() {
		return key;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #url */
	public String getUrl() {
		return url;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}
}

package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A project as Jira's REST API lists it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraProject {

	/** The project's key, e.g. "PROJ". */
	@JsonProperty("key")
	private String key;

	/** The project's name. */
	@JsonProperty("name")
	private String name;

	/** Returns the project's key. */
	public String getKey() {
		// Null when Jira's answer has no key. Unknown properties in the answer are ignored.
		return key;
	}

	/** Returns the project's name. */
	public String getName() {
		return name;
	}
}

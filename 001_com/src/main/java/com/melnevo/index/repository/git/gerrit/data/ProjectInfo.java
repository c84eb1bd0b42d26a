package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Contains information about a project.
 */
public class ProjectInfo {

	/** The URL-encoded project name */
	@JsonProperty("id")
	public String id;

}

package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Stores the information for a coverage / baseline source. */
@ExportToTypeScript
public class CoverageSourceInfo {

	/** The name of the coverage / baseline source */
	@JsonProperty("name")
	private final String name;

	/** The first timestamp of the coverage / baseline source. */
	@JsonProperty("firstTimestamp")
	private final long firstTimestamp;

	/** The last timestamp of the coverage / baseline source. */
	@JsonProperty("lastTimestamp")
	private final long lastTimestamp;

	/** The message of the first commit in the coverage source */
	@JsonProperty("firstMessage")
	private final String firstMessage;

	/** The message of the last commit in the coverage source */
	@JsonProperty("lastMessage")
	private final String lastMessage;

	/** Whether the coverage / baseline source is a project. */
	@JsonProperty("isProject")
	private final boolean isProject;

	/** Constructor */
	public CoverageSourceInfo(String name, long firstTimestamp, long lastTimestamp, boolean isProject,
			String firstMessage, String lastMessage) {
		// The constructor parameter order (isProject before the two messages) differs from the
		// field order. Values reach JSON only through the annotated fields, as there are no
		// getters.
		this.name = name;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.isProject = isProject;
		this.firstMessage = firstMessage;
		this.lastMessage = lastMessage;
	}
}

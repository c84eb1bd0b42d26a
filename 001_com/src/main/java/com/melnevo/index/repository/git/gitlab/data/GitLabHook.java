package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Represents a GitLab hook which signals events to melnevo. */
public class GitLabHook {

	/** The id of the hook */
	@JsonProperty("id")
	private int id;

	/** URL to receive events */
	@JsonProperty("url")
	private String url;

	/** Push events */
	@JsonProperty("push_events")
	private boolean pushEvents;

	/** Merge request events */
	@JsonProperty("merge_requests_events")
	private boolean mergeRequestEvents;

	/** Enable SSL verification for communication */
	@JsonProperty("enable_ssl_verification")
	private boolean enableSslVerification;

	/** Constructor for serialization */
	public GitLabHook() {
	}

	/**
	 * Creates a hook for Melnevo. This needs the URL, the handled events and if SSL verification should be enabled
	 * during communication.
	 * 
	 * @param url                   URL of Melnevo.
	 * @param pushEvents            The push events.
	 * @param mergeRequestEvents    The merge request events.
	 * @param enableSslVerification True iff SSL verification should be enabled.
	 */
	@JsonCreator
	public GitLabHook(@JsonProperty("url") String url, @JsonProperty("push_events") boolean pushEvents,
			@JsonProperty("merge_requests_events") boolean mergeRequestEvents,
			@JsonProperty("enable_ssl_verification") boolean enableSslVerification) {
		// The id is not set here and stays 0 until it is read back from GitLab.
		this.url = url;
		this.pushEvents = pushEvents;
		this.mergeRequestEvents = mergeRequestEvents;
		// Stored so that it is sent back under "enable_ssl_verification"; there is no getter for
		// this flag.
		this.enableSslVerification = enableSslVerification;
	}

	/** Gets the id of the hook. */
	public int getId() {
		return id;
	}

	/** Gets the hook target URL */
	public String getUrl() {
		return url;
	}

	/** Returns whether merge request events are set */
	public boolean signalsMergeRequestEvents() {
		// The JSON name is "merge_requests_events", with a plural "requests", unlike the field
		// name.
		return mergeRequestEvents;
	}

	/** Returns whether push events are set */
	public boolean signalsPushEvents() {
		return pushEvents;
	}

	@Override
	public String toString() {
		// The id is left out of this string.
		return "GitLabHook{" + "url='" + url + '\'' + ", pushEvents=" + pushEvents + ", mergeRequestEvents="
				+ mergeRequestEvents + ", enableSslVerification=" + enableSslVerification + '}';
	}
}

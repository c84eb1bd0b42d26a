package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A permission object in Jira. We do not use all fields in this class but only those which are essential for our use.
 */
public class JiraPermission {

	/**
	 * Permission id, exposed through getId.
	 */
	@JsonProperty("id")
	private final String id;

	/**
	 * Permission key; no getter reads it.
	 */
	@JsonProperty("key")
	private final String key;

	/**
	 * Whether the queried user holds this permission.
	 */
	@JsonProperty("havePermission")
	private final boolean havePermission;

	/**
	 * Jackson builds the immutable object through this constructor, using the annotated parameter
	 * names.
	 */
	@JsonCreator
	public JiraPermission(@JsonProperty("id") String id, @JsonProperty("key") String key,
			@JsonProperty("havePermission") boolean havePermission) {
		this.id = id;
		this.key = key;
		this.havePermission = havePermission;
	}

	public String getId() {
		return id;
	}

	public boolean isHavePermission() {
		return havePermission;
	}

}

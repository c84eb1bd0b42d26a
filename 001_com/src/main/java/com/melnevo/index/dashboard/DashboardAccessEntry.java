package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents an access entry for a dashboard, which grants access rights to a
 * specific user, group, or project.
 */
@ExportToTypeScript
public class DashboardAccessEntry implements Serializable {

	/**
	 * Fixed version so serialized entries stored as part of a dashboard descriptor stay readable;
	 * changing it breaks deserialization of stored dashboards.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the user or group, or the project ID. */
	@JsonProperty("userOrGroup")
	public String userOrGroup;

	/** The access right associated with this entry. */
	@JsonProperty("accessRight")
	public EDashboardAccessRight accessRight;

}

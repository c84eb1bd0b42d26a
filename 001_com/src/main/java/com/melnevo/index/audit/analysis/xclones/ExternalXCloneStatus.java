package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Stores status messages for cross clone detection. */
@ExportToTypeScript
public class ExternalXCloneStatus implements Serializable {

	/**
	 * Statuses are stored with Java serialization in the external clone index, so field changes
	 * must keep this value consistent with data already stored.
	 */
	private static final long serialVersionUID = 1L;

	/** Current status message. */
	@JsonProperty("message")
	private String message;

	/**
	 * Current status details (may be empty). The details should always be appended
	 * to whenever new information on the status comes along.
	 */
	@JsonProperty("details")
	private final List<String> details = new ArrayList<>();

	/** Flag to indicate that computation has completed. */
	@JsonProperty("completed")
	private boolean completed = false;

	/** The token that identifies this run. */
	@JsonProperty("triggerToken")
	private String triggerToken;

	/** Constructor. */
	public ExternalXCloneStatus(String message) {
		this.message = message;
	}

	/** Getter. */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets a new status. Detail information will be reset upon this call to be
	 * empty.
	 */
	public void setMessage(String message) {
		this.message = message;
		// Changing the message always discards the details from the previous status.
		details.clear();
	}

	/**
	 * Returns details about the current status (may be empty). Detail information
	 * can be contextual, i.e not every status message comes with such details.
	 */
	public List<String> getDetails() {
		// Returns the live list rather than a copy, so callers that modify it change this status
		// directly.
		return details;
	}

	/** Sets new details. */
	public void setDetails(String... details) {
		this.details.clear();
		addDetails(details);
	}

	/** Adds details. */
	public void addDetails(String... details) {
		// Throws NullPointerException if the array itself is null, but null elements inside it are
		// added as they are.
		this.details.addAll(Arrays.asList(details));
	}

	/** Returns whether the clone computation has completed. */
	public boolean isCompleted() {
		return completed;
	}

	/** Sets a flag to indicate the clone computation has completed. */
	@SuppressWarnings("unused")
	public void setCompleted() {
		// Nothing here ever resets the completed flag to false.
		this.completed = true;
	}

	public String getTriggerToken() {
		return triggerToken;
	}

	public void setTriggerToken(String triggerToken) {
		this.triggerToken = triggerToken;
	}
}

package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A commit alert refers a potential problem with a commit. The context provides additional information. See
 * {@link CommitAlertIndex}for more details.
 */
@ExportToTypeScript
public class CommitAlert implements Serializable {

	/**
	 * Bump this whenever the serialized field layout changes, because alerts are stored in a
	 * persistent index and deserialized later.
	 */
	private static final long serialVersionUID = 1L;

	/** The message describing the alert. */
	@JsonProperty("message")
	private final String message;

	/** Some context on alert that can be used to visualize it better. */
	@JsonProperty("context")
	@ExportAsType("InconsistentCloneChangeContext")
	private final ICommitAlertContext context;

	/**
	 * Constructor
	 *
	 * @param message : The message describing the alert
	 * @param context : Some context on alert that can be used to visualize it better
	 */
	public CommitAlert(String message, ICommitAlertContext context) {
		// Both values are stored as given; null is not rejected here.
		this.message = message;
		this.context = context;
	}

	/** Getter for the message */
	public String getMessage() {
		// Exported to the UI as the field "message".
		return message;
	}

	/** Getter for the context */
	public ICommitAlertContext getContext() {
		return context;
	}
}

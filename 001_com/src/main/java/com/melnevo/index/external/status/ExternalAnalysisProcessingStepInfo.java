package com.melnevo.index.external.status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** One step in the processing of an external analysis upload: the status it reached, its success and messages. */
@ExportToTypeScript
public class ExternalAnalysisProcessingStepInfo implements Serializable {

	/** Stored serialized in the status index, as part of {@link ExternalAnalysisStatusInfo}. */
	private static final long serialVersionUID = 1L;

	/** The status that this step reached. */
	@JsonProperty("status")
	private final EExternalAnalysisProcessingStatus status;

	/** Whether the step succeeded. */
	@JsonProperty("successful")
	private final boolean successful;

	/** The time the step was recorded (ms since epoch). */
	@JsonProperty("timestamp")
	private final long timestamp = System.currentTimeMillis();

	/** Messages recorded for the step, in order. */
	@JsonProperty("messages")
	private final List<String> messages = new ArrayList<>();

	/** Constructor. */
	public ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus status, boolean successful) {
		// The timestamp is already set by its initializer when the step is created. Adding
		// messages later does not move it.
		this.status = status;
		this.successful = successful;
	}

	/** Adds a message. */
	public void addMessage(String message) {
		// Duplicates are kept.
		messages.add(message);
	}

	/** Adds messages in their order. */
	public void addMessages(Collection<String> messages) {
		// Appended after the existing messages in the collection's iteration order. A null
		// collection throws.
		this.messages.addAll(messages);
	}

	/** Returns the status that this step reached. */
	public EExternalAnalysisProcessingStatus getStatus() {
		return status;
	}

	/** Returns whether the step succeeded. */
	public boolean isSuccessful() {
		return successful;
	}
}

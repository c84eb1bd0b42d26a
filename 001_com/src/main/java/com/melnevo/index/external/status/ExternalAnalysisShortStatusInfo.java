package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Small data class intended for efficient access.
 */
@ExportToTypeScript
public class ExternalAnalysisShortStatusInfo implements Serializable {

	/**
	 * Instances are stored serialized in the status index, so changing this breaks reading stored
	 * entries.
	 */
	private static final long serialVersionUID = 1L;

	/** Indicator for whether errors have been encountered. */
	@JsonProperty("hasErrors")
	private final boolean hasErrors;

	/** Single line message. */
	@JsonProperty("message")
	private final String message;

	/** The latest status. */
	@JsonProperty("latestStatus")
	private final EExternalAnalysisProcessingStatus latestStatus;

	/**
	 * Indicates whether this status is from an external upload.
	 */
	@JsonProperty("isUpload")
	private final boolean isUpload;

	/**
	 * The message is stored as passed; the status index cuts it to 100 characters before
	 * constructing.
	 */
	public ExternalAnalysisShortStatusInfo(boolean hasErrors, String message,
			EExternalAnalysisProcessingStatus latestStatus, boolean isUpload) {
		this.hasErrors = hasErrors;
		this.message = message;
		this.latestStatus = latestStatus;
		this.isUpload = isUpload;
	}

	/**
	 * Whether errors have been encountered in any processing step.
	 */
	public boolean hasErrors() {
		return hasErrors;
	}

	/** Single line message. */
	public String getMessage() {
		return message;
	}

	/** The latest status for an upload or generated analysis. */
	public EExternalAnalysisProcessingStatus getLatestStatus() {
		return latestStatus;
	}

	/**
	 * Indicates whether this status is from an external upload.
	 */
	public boolean isUpload() {
		return isUpload;
	}

}

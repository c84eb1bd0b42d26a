package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents the status of an external analysis on a Melnevo commit.
 */
@ExportToTypeScript
public class ExternalAnalysisStatusInfo implements Serializable {

	/**
	 * Instances are stored serialized in the status index; changing this makes stored statuses
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Timestamp and branch of the commit. */
	@JsonProperty("commit")
	private CommitDescriptor commit;

	/**
	 * Indicates whether this status is from an external upload.
	 */
	@JsonProperty("isUpload")
	private final boolean isUpload;

	/** A short message that indicates the status. Note: the message should be as short as possible. */
	@JsonProperty("message")
	private String message = "No message";

	/**
	 * The ids of the partitions that result types uploaded in this upload reside in.
	 */
	@JsonProperty("partitions")
	private final Set<String> partitions = new HashSet<>();

	/** The kind of data that were uploaded. */
	@JsonProperty("types")
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/** List of processing steps that have been performed from upload to processing or failure. */
	@JsonProperty("processingSteps")
	private final List<ExternalAnalysisProcessingStepInfo> processingSteps = new ArrayList<>();

	/**
	 * Partitions, types and steps start empty and the message starts as "No message".
	 */
	public ExternalAnalysisStatusInfo(CommitDescriptor commit, boolean isUpload) {
		this.commit = commit;
		this.isUpload = isUpload;
	}

	/**
	 * Order matters: the last step gives the latest status and decides whether a failed upload
	 * survives rollback.
	 */
	public void addProcessingStep(ExternalAnalysisProcessingStepInfo step) {
		processingSteps.add(step);
	}

	public void addPartition(String partition) {
		// Null partitions are rejected here because partition names become parts of storage keys.
		Preconditions.checkNotNull(partition);
		partitions.add(partition);
	}

	public void addType(EExternalAnalysisResultType type) {
		types.add(type);
	}

	/** Timestamp and branch of the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Indicates whether this status has been triggered by an upload. */
	public boolean isUpload() {
		return isUpload;
	}

	/** A short message that indicates the status. Note: the message should be as short as possible. */
	public String getMessage() {
		return message;
	}

	/** A short message that indicates the status. Note: the message should be as short as possible. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** The ids of the partition that the upload results reside in. */
	public Set<String> getPartitions() {
		// Returns the live set, so callers changing it change this status.
		return partitions;
	}

	/** The kinds of data uploaded. */
	public Set<EExternalAnalysisResultType> getTypes() {
		return types;
	}

	/** List of processing steps that have been performed from upload to processing or failure. */
	public List<ExternalAnalysisProcessingStepInfo> getProcessingSteps() {
		// Returns the live list, so callers adding to it bypass addProcessingStep.
		return processingSteps;
	}

}

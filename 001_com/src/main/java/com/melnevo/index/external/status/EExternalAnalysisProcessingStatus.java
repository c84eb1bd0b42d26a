package com.melnevo.index.external.status;

/** Status of an external analysis upload. */
public enum EExternalAnalysisProcessingStatus {
	/** An analysis has been uploaded. */
	UPLOADED,

	/** An uploaded analysis has been stored. */
	STORED,

	/** An analysis is waiting to be processed. */
	QUEUED,

	/** An analysis is being processed. */
	PROCESSING,

	/** An analysis was skipped. */
	SKIPPED,

	/** An analysis has been successfully processed. */
	PROCESSED,

	/**
	 * An analysis could not be processed because of an error.
	 */
	FAILED
}

package com.melnevo.index.admin.instance_comparison.snapshot.contributions.legacy;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Fills in for {@link ShortWorkerLog} when talking to legacy servers.
 */
public class LegacyShortWorkerLog {

	/** Creation timestamp of the log. */
	private long timestamp;

	/** Name of the trigger. */
	private String triggerName;

	/** Project name. */
	private String projectName;

	/** Worker ID. */
	private String workerId;

	/** Number of errors logged. */
	private int errorCount;

	/** Number of warnings logged. */
	private int warningCount;

	/** Time when the job finished. */
	private long finishTime;

	/** Number of failed processors. */
	private int failedProcessors;

	/** Input delta settings: Commit info for current commit. */
	private CommitDescriptor analyzedCommit;

	/** Input delta settings: Size of input delta. */
	private int inputDeltaSize;

	/**
	 * Returns null when the field was never set, since no constructor or setter in this class
	 * assigns it.
	 */
	public String getTriggerName() {
		return triggerName;
	}

	/**
	 * Returns 0 when the field was never set, the default for an int field.
	 */
	public int getErrorCount() {
		return errorCount;
	}
}

package org.solmerio.engine.index.shared;

/** Short summary of the log of one job run by a worker. */
public class ShortWorkerLog extends ShortLogEntryBase {

	private static final long serialVersionUID = 1L;

	/** Name of the trigger. */
	private final String triggerName;

	/** Project name. */
	private final String projectName;

	/** Worker ID. */
	private final String workerId;

	/** Time when the job finished. */
	private final long finishTime;

	/** Number of failed processors. */
	private final int failedProcessors;

	/** Input delta settings: commit info for current commit. */
	private final CommitDescriptor analyzedCommit;

	/** Input delta settings: size of input delta. */
	private final int inputDeltaSize;

	/** Constructor. */
	public ShortWorkerLog(long timestamp, String triggerName, String projectName, String workerId, int errorCount,
			int warningCount, long finishTime, int failedProcessors, CommitDescriptor analyzedCommit,
			int inputDeltaSize) {
		// The log timestamp and the error and warning counts go to the base class; the remaining
		// job data is kept here.
		super(timestamp, errorCount, warningCount);
		this.triggerName = triggerName;
		this.projectName = projectName;
		this.workerId = workerId;
		// The finish time is kept apart from the inherited creation timestamp; nothing here orders
		// or relates the two.
		this.finishTime = finishTime;
		this.failedProcessors = failedProcessors;
		this.analyzedCommit = analyzedCommit;
		// The delta size is stored as given, with no check against the analyzed commit.
		this.inputDeltaSize = inputDeltaSize;
	}

	/** Returns the name of the trigger. */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the project name. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the worker ID. */
	public String getWorkerId() {
		return workerId;
	}

	/** Returns the time when the job finished. */
	public long getFinishTime() {
		return finishTime;
	}

	/** Returns the number of failed processors. */
	public int getFailedProcessors() {
		return failedProcessors;
	}

	/** Returns the analyzed commit. */
	public CommitDescriptor getAnalyzedCommit() {
		return analyzedCommit;
	}

	/** Returns the size of the input delta. */
	public int getInputDeltaSize() {
		return inputDeltaSize;
	}
}

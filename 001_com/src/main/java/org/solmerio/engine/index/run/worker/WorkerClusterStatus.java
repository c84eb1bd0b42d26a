package org.solmerio.engine.index.run.worker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The status of the worker threads of one node of the instance. */
public class WorkerClusterStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID of the node. */
	private final String workerId;

	/** The status of each thread that runs a job. */
	private final List<WorkerThreadStatus> threadStatuses;

	/** Constructor. */
	public WorkerClusterStatus(String workerId, List<WorkerThreadStatus> threadStatuses) {
		this.workerId = workerId;
		// The list is copied because the caller's list, such as JobWorker's running jobs, keeps
		// changing after the status is stored.
		this.threadStatuses = new ArrayList<>(threadStatuses);
	}

	/** @see #workerId */
	public String getWorkerId() {
		return workerId;
	}

	/** @see #threadStatuses */
	public List<WorkerThreadStatus> getThreadStatuses() {
		// Callers get a read-only view and cannot change the stored list.
		return Collections.unmodifiableList(threadStatuses);
	}

	/** The job a worker thread runs. */
	public static class WorkerThreadStatus implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Description of the job. */
		private final String jobDescription;

		/** When the job was started (milliseconds since the epoch). */
		private final long startTimestamp;

		/** Constructor. */
		public WorkerThreadStatus(String jobDescription, long startTimestamp) {
			// equals is not overridden, so list removal matches this very instance only.
			this.jobDescription = jobDescription;
			this.startTimestamp = startTimestamp;
		}

		/** @see #jobDescription */
		public String getJobDescription() {
			return jobDescription;
		}

		/** @see #startTimestamp */
		public long getStartTimestamp() {
			return startTimestamp;
		}
	}
}

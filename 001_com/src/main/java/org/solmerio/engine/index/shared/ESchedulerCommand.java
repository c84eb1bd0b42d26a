package org.solmerio.engine.index.shared;

/** Commands that can be sent to the job scheduler. */
public enum ESchedulerCommand {

	/** Reload the jobs and projects (e.g. after a backup was imported). */
	RELOAD
}

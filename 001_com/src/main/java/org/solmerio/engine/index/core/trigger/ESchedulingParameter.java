package org.solmerio.engine.index.core.trigger;

/** Parameters that influence how a trigger is scheduled; their values are given as strings. */
public enum ESchedulingParameter {

	/** Seconds between two runs of a periodic trigger. */
	PERIOD_SECONDS,

	/** Whether the trigger's inputs of several commits may be merged into one run. */
	MERGE_INPUT_DELTAS,

	/**
	 * Maximal number of keys per store in one merged input delta; the triggers reading a store that the trigger
	 * writes get its delta in parts of at most that many keys, a run for each.
	 */
	MAX_DELTA_SIZE_PER_STORE,

	/** Whether a rollback of the project leaves the trigger's state untouched. */
	IGNORE_FOR_ROLLBACK,

	/** Whether the trigger runs with low priority. */
	LOW_PRIO,

	/** The concurrency of the trigger, see {@link ETriggerConcurrency}. */
	CONCURRENCY,

	/** Number of runs before the trigger counts as warmed up. */
	WARM_UP_ITERATIONS;
}

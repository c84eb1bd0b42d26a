package org.solmerio.engine.index.core.trigger;

/** Which triggers may run at the same time as a trigger. */
public enum ETriggerConcurrency {

	/** May run in parallel with any other trigger. */
	PARALLEL,

	/** May run in parallel with other triggers as long as none writes the same outputs. */
	OUTPUT_ISOLATED,

	/** Runs alone and before all waiting triggers. */
	PRIORITY_FULLY_ISOLATED;
}

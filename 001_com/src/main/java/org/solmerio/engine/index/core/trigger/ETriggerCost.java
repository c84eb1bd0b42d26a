package org.solmerio.engine.index.core.trigger;

/** Expected cost of running a trigger, used by the scheduler to plan work. */
public enum ETriggerCost {

	/** Runs fast and needs little memory. */
	CHEAP,

	/** Usual cost. */
	NORMAL,

	/** Needs much time or memory. */
	EXPENSIVE;
}

package org.solmerio.engine.core.logging;

/** Levels of log messages, from the most detailed to the most severe. */
public enum ELogLevel {

	/** Detailed messages for debugging. */
	DEBUG,

	/** Information on the progress. */
	INFO,

	/** Problems that do not stop the work. */
	WARN,

	/** Errors. */
	ERROR;
}

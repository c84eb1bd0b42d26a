package org.solmerio.engine.core.core;

/** Measures the time spent in named sections of a processor. */
public interface IProfilingMonitor {

	/** Starts measuring the section with the given name. */
	void startProfiling(String section);

	/** Stops measuring the section with the given name. */
	void stopProfiling(String section);
}

package org.solmerio.engine.core.core;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/** Information and services the engine offers to a running processor. */
public interface ISolmeRioProcessorInfo {

	/** Registers a hook to be run when the processor ends. */
	void registerShutdownHook(IShutdownHook shutdownHook, boolean processesLog);

	/** Returns a new temporary file with the given name prefix and suffix. */
	CanonicalFile getTempFile(String prefix, String suffix);

	/** Returns the monitor for profiling sections of the processor. */
	IProfilingMonitor getProfilingMonitor();

	/** Returns the name of the processor. */
	String getName();

	/** Returns the logger of the processor. */
	ISolmeRioLogger getLogger();

	/** Requests that the job of the processor is scheduled again. */
	void setRescheduleRequested();
}

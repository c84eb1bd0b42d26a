package org.solmerio.engine.core.core;

/** Hook that is registered with a processor's {@link ISolmeRioProcessorInfo} for its shutdown. */
public interface IShutdownHook {
	// marker
}

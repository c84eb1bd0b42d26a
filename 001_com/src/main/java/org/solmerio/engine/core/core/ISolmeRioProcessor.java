package org.solmerio.engine.core.core;

/** A processor that is run by the engine after its parameters were set. */
public interface ISolmeRioProcessor {

	/** Runs the processor and returns its result (may be {@code null}). */
	Object process() throws SolmeRioException;
}

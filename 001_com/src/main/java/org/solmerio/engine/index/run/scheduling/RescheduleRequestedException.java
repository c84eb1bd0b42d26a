package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.core.core.SolmeRioException;

/** Thrown by a trigger that cannot finish yet and asks to be run again later. */
public class RescheduleRequestedException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RescheduleRequestedException() {
		// The exception carries no detail; its type alone is the request.
		super("Trigger requested to be rescheduled.");
	}
}

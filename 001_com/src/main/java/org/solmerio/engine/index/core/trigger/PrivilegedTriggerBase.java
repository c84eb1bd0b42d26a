package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Base class of triggers that are started on request (e.g. by a service) rather than for analysed
 * commits, and may access all data of their project.
 */
public abstract class PrivilegedTriggerBase extends TriggerBase {

	/**
	 * Narrows the declared return type to ISolmeRioLogger, so callers get the full logger
	 * interface without a cast.
	 */
	@Override
	public ISolmeRioLogger getLogger() {
		return getSolmeRioLogger();
	}
}

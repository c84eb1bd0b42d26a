package org.solmerio.engine.core.logging;

import org.solmerio.lib.commons.logging.ILogger;

/** Logger of processors and triggers that also accepts messages with an explicit level. */
public interface ISolmeRioLogger extends ILogger {

	/** Logs the message with the given level. */
	default void log(ELogLevel level, Object message) {
		switch (level) {
		case DEBUG:
			debug(message);
			break;
		case INFO:
			info(message);
			break;
		case WARN:
			warn(message);
			break;
		case ERROR:
			error(message);
			break;
		default:
			// Reached only if ELogLevel gains a constant not handled above. A null level throws
			// NullPointerException at the switch.
			throw new AssertionError("Unknown log level " + level);
		}
	}
}

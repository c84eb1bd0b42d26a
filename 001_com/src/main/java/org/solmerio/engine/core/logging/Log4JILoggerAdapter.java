/*
 * Adapts a Log4j Logger to ISolmeRioLogger: each of the eight debug, info, warn and error methods,
 * with or without a throwable, forwards its arguments unchanged to the Log4j method of the same
 * name. The inherited default log(ELogLevel, Object) therefore also reaches Log4j through these
 * methods.
 */
package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.Logger;

/** Passes the messages of a logger on to a Log4j logger. */
public class Log4JILoggerAdapter implements ISolmeRioLogger {

	/** The Log4j logger. */
	private final Logger logger;

	/** Constructor. */
	public Log4JILoggerAdapter(Logger logger) {
		// Which levels get through is left to the Log4j logger's configuration; this adapter
		// filters nothing itself.
		this.logger = logger;
	}

	@Override
	public void debug(Object message) {
		logger.debug(message);
	}

	@Override
	public void debug(Object message, Throwable throwable) {
		logger.debug(message, throwable);
	}

	@Override
	public void info(Object message) {
		logger.info(message);
	}

	@Override
	public void info(Object message, Throwable throwable) {
		logger.info(message, throwable);
	}

	@Override
	public void warn(Object message) {
		logger.warn(message);
	}

	@Override
	public void warn(Object message, Throwable throwable) {
		logger.warn(message, throwable);
	}

	@Override
	public void error(Object message) {
		logger.error(message);
	}

	@Override
	public void error(Object message, Throwable throwable) {
		logger.error(message, throwable);
	}
}

package org.solmerio.engine.commons;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for processors. Subclasses declare their inputs as annotated fields and implement
 * {@link #process()}; this class provides the logger.
 */
public abstract class SolmeRioProcessorBase implements ISolmeRioProcessor {

	/** The logger, created on first use. */
	private ILogger logger;

	/** Runs the processor and returns its result (may be {@code null}). */
	@Override
	public abstract Object process() throws SolmeRioException;

	/** Returns the logger of this processor. */
	public ILogger getLogger() {
		if (logger == null) {
			logger = new Log4jLogger(LogManager.getLogger(getClass()));
		}
		return logger;
	}

	/** Passes log messages on to a Log4j logger. */
	private static class Log4jLogger implements ILogger {

		/** The Log4j logger. */
		private final Logger logger;

		/** Constructor. */
		private Log4jLogger(Logger logger) {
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
}

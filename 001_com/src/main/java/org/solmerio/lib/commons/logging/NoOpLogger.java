package org.solmerio.lib.commons.logging;

/**
 * A logger that discards all messages, for code that requires a logger where nothing should be logged.
 */
public class NoOpLogger implements ILogger {

	/**
	 * Every level, with or without a throwable, is ignored, and message objects are never turned
	 * into strings.
	 */
	@Override
	public void debug(Object message) {
		// messages are discarded
	}

	@Override
	public void debug(Object message, Throwable throwable) {
		// messages are discarded
	}

	@Override
	public void info(Object message) {
		// messages are discarded
	}

	@Override
	public void info(Object message, Throwable throwable) {
		// messages are discarded
	}

	@Override
	public void warn(Object message) {
		// messages are discarded
	}

	@Override
	public void warn(Object message, Throwable throwable) {
		// messages are discarded
	}

	@Override
	public void error(Object message) {
		// messages are discarded
	}

	@Override
	public void error(Object message, Throwable throwable) {
		// messages are discarded
	}
}

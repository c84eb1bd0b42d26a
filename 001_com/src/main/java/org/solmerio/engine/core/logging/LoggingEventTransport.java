package org.solmerio.engine.core.logging;

import java.io.Serializable;

/** A single logged message with its level and time, as stored with a status and shown in the UI. */
public class LoggingEventTransport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The logged message. */
	private final String message;

	/** The level of the message. */
	private final ELogLevel level;

	/** The time of the message (milliseconds since the epoch). */
	private final long timestamp;

	/** Constructor. */
	public LoggingEventTransport(String message, ELogLevel level, long timestamp) {
		this.message = message;
		this.level = level;
		this.timestamp = timestamp;
	}

	/** @see #message */
	public String getMessage() {
		return message;
	}

	/** @see #level */
	public ELogLevel getLevel() {
		return level;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		// Example: "WARN 1234: disk full". The timestamp is printed as raw milliseconds, not as a
		// date.
		return level + " " + timestamp + ": " + message;
	}
}

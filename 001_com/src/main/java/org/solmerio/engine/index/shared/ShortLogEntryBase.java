package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** Base class of short summaries of log entries: creation time and the number of errors and warnings. */
public abstract class ShortLogEntryBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Creation timestamp of the log. */
	private final long timestamp;

	/** Number of errors logged. */
	private final int errorCount;

	/** Number of warnings logged. */
	private final int warningCount;

	/** Constructor. */
	protected ShortLogEntryBase(long timestamp, int errorCount, int warningCount) {
		// All three values are stored unchecked and never change afterwards; subclasses set them
		// once through this constructor.
		this.timestamp = timestamp;
		this.errorCount = errorCount;
		this.warningCount = warningCount;
	}

	/** Returns the creation timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the number of errors logged. */
	public int getErrorCount() {
		return errorCount;
	}

	/** Returns the number of warnings logged. */
	public int getWarningCount() {
		return warningCount;
	}
}

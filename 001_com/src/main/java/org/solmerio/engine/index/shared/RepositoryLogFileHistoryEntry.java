package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** A file touched by a commit together with the file's history entry. */
public class RepositoryLogFileHistoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path. */
	private final String uniformPath;

	/** The history entry. */
	private final ElementHistoryEntry historyEntry;

	/** Constructor. */
	public RepositoryLogFileHistoryEntry(String uniformPath, ElementHistoryEntry historyEntry) {
		this.uniformPath = uniformPath;
		// The history entry is not checked here, but getChangeType and getOriginPath call it and
		// throw NullPointerException if it is null.
		this.historyEntry = historyEntry;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the kind of change. */
	public ERepositoryChangeType getChangeType() {
		// Delegates to the history entry, so its value is only as current as that entry.
		return historyEntry.getChangeType();
	}

	/** Returns the origin path (null unless copied or moved). */
	public String getOriginPath() {
		return historyEntry.getOriginPath();
	}

	/** Returns the history entry. */
	public ElementHistoryEntry getHistoryEntry() {
		return historyEntry;
	}
}

package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * The last change of an element: the kind of change, the commit and (for {@link ERepositoryChangeType#ORIGIN_CHANGE})
 * the path the element was copied or moved from.
 */
public class ElementHistoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kind of change. */
	private final ERepositoryChangeType changeType;

	/** The commit of the change. */
	private final CommitDescriptor commit;

	/** The origin path, null unless the element was copied or moved. */
	private final String originPath;

	/** Constructor. */
	public ElementHistoryEntry(ERepositoryChangeType changeType, CommitDescriptor commit) {
		this(changeType, commit, null);
	}

	/** Constructor. */
	public ElementHistoryEntry(ERepositoryChangeType changeType, CommitDescriptor commit, String originPath) {
		this.changeType = changeType;
		this.commit = commit;
		this.originPath = originPath;
	}

	/** Returns the kind of change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the commit of the change. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the timestamp of the change. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the origin path (null unless copied or moved). */
	public String getOriginPath() {
		return originPath;
	}

	@Override
	public String toString() {
		return changeType + " at " + commit + (originPath == null ? "" : " from " + originPath);
	}
}

package org.solmerio.engine.index.shared;

import java.util.Objects;

/**
 * The last change of an element: the kind of change, the commit and (for {@link ERepositoryChangeType#ORIGIN_CHANGE})
 * the path the element was copied or moved from.
 */
public class ElementHistoryEntry extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The kind of change. */
	private final ERepositoryChangeType changeType;

	/** The origin path, null unless the element was copied or moved. */
	private final String originPath;

	/** Constructor. */
	public ElementHistoryEntry(ERepositoryChangeType changeType, CommitDescriptor commit) {
		// The origin path stays null when the element was not copied or moved.
		this(changeType, commit, null);
	}

	/** Constructor. */
	public ElementHistoryEntry(ERepositoryChangeType changeType, CommitDescriptor commit, String originPath) {
		super(commit);
		this.changeType = changeType;
		this.originPath = originPath;
	}

	/** Returns the kind of change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the origin path (null unless copied or moved). */
	public String getOriginPath() {
		return originPath;
	}

	@Override
	public boolean equals(Object other) {
		// The commit comparison is left to super.equals; this method adds only the change type and
		// the origin path.
		if (!(other instanceof ElementHistoryEntry) || !super.equals(other)) {
			return false;
		}
		ElementHistoryEntry entry = (ElementHistoryEntry) other;
		return changeType == entry.changeType && Objects.equals(originPath, entry.originPath);
	}

	@Override
	public int hashCode() {
		// Objects.hash tolerates a null origin path.
		return Objects.hash(getCommit(), changeType, originPath);
	}

	@Override
	public String toString() {
		// The " from" part appears only when an origin path exists.
		return changeType + " at " + getCommit() + (originPath == null ? "" : " from " + originPath);
	}
}

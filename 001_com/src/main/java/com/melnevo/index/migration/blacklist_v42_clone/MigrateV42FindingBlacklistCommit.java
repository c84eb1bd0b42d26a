package com.melnevo.index.migration.blacklist_v42_clone;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * All blacklist events that occurred within one commit.
 * <p>
 * <i>Do not modify this class!</i> It is required for migrating blacklist infos.
 */
public class MigrateV42FindingBlacklistCommit extends MigrateV42CommitAssociatedObjectBase {

	/**
	 * Must stay fixed so that serialized blacklist commits still deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Contains all blacklist events that occurred in this commit. */
	private final Set<MigrateV42FindingBlacklistEvent> blacklistEvents;

	/** Constructor. */
	public MigrateV42FindingBlacklistCommit(MigrateV42CommitDescriptor commit,
			Collection<MigrateV42FindingBlacklistEvent> blacklistEvents) {
		super(commit);
		// Copies into a new set, so later changes to the caller's collection do not show here, and
		// duplicate events collapse to one.
		this.blacklistEvents = new HashSet<>(blacklistEvents);
	}

}

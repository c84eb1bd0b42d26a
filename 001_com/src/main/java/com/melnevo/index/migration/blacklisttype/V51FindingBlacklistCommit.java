package com.melnevo.index.migration.blacklisttype;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * All blacklist events that occurred within one commit.
 */
public class V51FindingBlacklistCommit extends MigrateV42CommitAssociatedObjectBase {

	/**
	 * Must stay fixed so that serialized blacklist commits deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Contains all blacklist events that occurred in this commit. */
	private Set<V51FindingBlacklistEvent> blacklistEvents;

	/** Constructor. */
	public V51FindingBlacklistCommit(MigrateV42CommitDescriptor commit) {
		super(commit);
	}

	public UnmodifiableSet<V51FindingBlacklistEvent> getBlacklistEvents() {
		// Returns a read-only view, so events are still changed through their setters, not by
		// changing the set.
		return CollectionUtils.asUnmodifiable(blacklistEvents);
	}
}

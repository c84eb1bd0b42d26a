package com.melnevo.index.blacklisting;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A list of finding blacklist changes that are uploaded in one commit
 */
public class FindingBlacklistCommit extends CommitAssociatedObjectBase {

	/** Svuid */
	private static final long serialVersionUID = 1;

	/** The blacklist events in this commit */
	private final Set<FindingBlacklistEvent> blacklistEvents;

	/** Constructor */
	public FindingBlacklistCommit(CommitDescriptor commit, Collection<FindingBlacklistEvent> blacklistEvents) {
		super(commit);
		// The events are copied into a set, so duplicate events within one commit collapse into
		// one and the caller's collection is not shared.
		this.blacklistEvents = new HashSet<>(blacklistEvents);
	}

	/** Returns the blacklist events. */
	public UnmodifiableSet<FindingBlacklistEvent> getBlacklistEvents() {
		// Callers get a read-only view; the set can only be filled through the constructor.
		return CollectionUtils.asUnmodifiable(blacklistEvents);
	}
}

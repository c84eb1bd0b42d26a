package com.melnevo.index.migration.blacklist_v42_clone;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A commit descriptor together with copies of its parent commits.
 * <p>
 * <i>Do not modify this class!</i> It is required for migrating blacklist infos.
 */
public class MigrateV42ParentedCommitDescriptor extends MigrateV42CommitDescriptor {

	private static final long serialVersionUID = 1L;

	/** The parent commits. */
	private final List<MigrateV42CommitDescriptor> parentCommits = new ArrayList<>();

	/**
	 * Constructor.
	 */
	public MigrateV42ParentedCommitDescriptor(MigrateV42CommitDescriptor commitDescriptor, List<MigrateV42CommitDescriptor> parentCommits) {
		// Only branch name and timestamp are carried over, so any other state of the given
		// descriptor is dropped.
		super(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		insertParentCommits(parentCommits);
	}

	private void insertParentCommits(List<MigrateV42CommitDescriptor> parentCommits) {
		for (MigrateV42CommitDescriptor parent : parentCommits) {
			// Each parent is rebuilt from branch name and timestamp, so this list holds plain
			// descriptors and never the caller's instances.
			this.parentCommits.add(new MigrateV42CommitDescriptor(parent.getBranchName(), parent.getTimestamp()));
		}
	}

	/**
	 * Callers get a read-only view and cannot add parents after construction.
	 */
	public UnmodifiableList<MigrateV42CommitDescriptor> getParentCommits() {
		return CollectionUtils.asUnmodifiable(parentCommits);
	}
}

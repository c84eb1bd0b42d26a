package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A commit descriptor together with copies of its parent commits (the first parent first). */
public class ParentedCommitDescriptor extends CommitDescriptor {

	private static final long serialVersionUID = 1L;

	/** The parent commits. */
	private final List<CommitDescriptor> parentCommits = new ArrayList<>();

	/** Constructor. Only branch name and timestamp of the given descriptors are kept. */
	public ParentedCommitDescriptor(CommitDescriptor commitDescriptor, List<? extends CommitDescriptor> parentCommits) {
		// Only branch name and timestamp are kept, so a subclass passed in, such as a
		// ParentedCommitDescriptor, loses its own parents here.
		super(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		for (CommitDescriptor parent : parentCommits) {
			// Parent order is kept; index 0 is the first parent returned by getFirstParentCommit.
			this.parentCommits.add(new CommitDescriptor(parent.getBranchName(), parent.getTimestamp()));
		}
	}

	/** Constructor. */
	public ParentedCommitDescriptor(CommitDescriptor commitDescriptor, CommitDescriptor... parentCommits) {
		// Called with no parents, this creates a root commit.
		this(commitDescriptor, Arrays.asList(parentCommits));
	}

	/** Returns the parent commits. */
	public UnmodifiableList<CommitDescriptor> getParentCommits() {
		return CollectionUtils.asUnmodifiable(parentCommits);
	}

	/** Returns the first parent commit or <code>null</code> for a root commit. */
	public CommitDescriptor getFirstParentCommit() {
		if (parentCommits.isEmpty()) {
			return null;
		}
		return parentCommits.get(0);
	}

	/** Returns whether the commit has more than one parent. */
	public boolean isMergeCommit() {
		// Two or more parents make a merge commit; a root commit (no parents) or a single parent
		// does not.
		return parentCommits.size() > 1;
	}

	/** Returns the string representation of this commit followed by those of its parents. */
	public String toStringWithParents() {
		// A root commit prints with an empty list, as "(parents: )".
		return toString() + " (parents: "
				+ parentCommits.stream().map(CommitDescriptor::toString).collect(Collectors.joining(", ")) + ")";
	}
}

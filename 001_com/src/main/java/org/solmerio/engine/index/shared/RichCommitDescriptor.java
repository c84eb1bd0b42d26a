package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A commit with parents that additionally carries scheduling information for the jobs that follow: commits to
 * schedule (scheduling hints) and commits that will be scheduled later (pre-announcements).
 */
public class RichCommitDescriptor extends ParentedCommitDescriptor {

	private static final long serialVersionUID = 1L;

	/** Branch name of the descriptor that carries only scheduling information. */
	public static final String HINTS_ONLY_BRANCH_NAME = "##hints-only##";

	/** The commits that should be scheduled. */
	private final List<CommitDescriptor> schedulingHints;

	/** The commits that will be scheduled later. */
	private final List<CommitDescriptor> schedulingPreAnnouncements;

	/** Constructor. */
	public RichCommitDescriptor(CommitDescriptor commit, List<? extends CommitDescriptor> parentCommits,
			List<? extends CommitDescriptor> schedulingHints,
			List<? extends CommitDescriptor> schedulingPreAnnouncements) {
		super(commit, parentCommits);
		// Copies the lists so later changes by the caller do not reach this descriptor; a null
		// list throws NullPointerException.
		this.schedulingHints = new ArrayList<>(schedulingHints);
		this.schedulingPreAnnouncements = new ArrayList<>(schedulingPreAnnouncements);
	}

	/**
	 * Creates a descriptor that denotes no commit of its own (see {@link #isHintsOnly()}) and carries only
	 * scheduling information.
	 */
	public static RichCommitDescriptor createHintsOnlyDescriptor(List<? extends CommitDescriptor> schedulingHints,
			List<? extends CommitDescriptor> schedulingPreAnnouncements) {
		// Uses a marker branch with timestamp 0 and no parents. isHintsOnly detects this by branch
		// name alone, so any commit on a branch with that name counts as hints-only.
		return new RichCommitDescriptor(new CommitDescriptor(HINTS_ONLY_BRANCH_NAME, 0), new ArrayList<>(),
				schedulingHints, schedulingPreAnnouncements);
	}

	/** Returns whether this descriptor carries only scheduling information. */
	public boolean isHintsOnly() {
		// Only the branch name is compared; the timestamp plays no part.
		return HINTS_ONLY_BRANCH_NAME.equals(getBranchName());
	}

	/** Returns the commits that should be scheduled. */
	public UnmodifiableList<CommitDescriptor> getSchedulingHints() {
		return CollectionUtils.asUnmodifiable(schedulingHints);
	}

	/** Returns the commits that will be scheduled later. */
	public UnmodifiableList<CommitDescriptor> getSchedulingPreAnnouncements() {
		return CollectionUtils.asUnmodifiable(schedulingPreAnnouncements);
	}
}

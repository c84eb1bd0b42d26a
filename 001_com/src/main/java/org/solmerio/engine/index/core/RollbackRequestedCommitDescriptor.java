package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Result of a change retriever that asks for a rollback of the project: the commits (one per
 * branch) to roll back to and the reason. As commit it stands for the first of them.
 */
public class RollbackRequestedCommitDescriptor extends CommitDescriptor {

	/**
	 * Kept fixed so serialized rollback requests stay readable.
	 */
	private static final long serialVersionUID = 1L;

	/** The commits to roll back to. */
	private final List<CommitDescriptor> rollbackCommits;

	/** Why the rollback is needed. */
	private final String rollbackReason;

	/** Constructor; at least one commit must be given. */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits, String rollbackReason) {
		// Reads the first commit before anything else is set; an empty list throws
		// IndexOutOfBoundsException here.
		super(rollbackCommits.get(0).getBranchName(), rollbackCommits.get(0).getTimestamp());
		// Copied, so later changes to the caller's list do not alter the request.
		this.rollbackCommits = new ArrayList<>(rollbackCommits);
		this.rollbackReason = rollbackReason;
	}

	/** Creates the request for the rollbacks the exceptions ask for. */
	public static RollbackRequestedCommitDescriptor createForExceptions(
			List<RepositoryNeedsRollbackException> exceptions) {
		// One commit per branch of each exception. A branch named by two exceptions yields two
		// commits. No branches at all makes the constructor throw.
		List<CommitDescriptor> commits = new ArrayList<>();
		List<String> messages = new ArrayList<>();
		for (RepositoryNeedsRollbackException exception : exceptions) {
			for (Map.Entry<String, Long> entry : exception.getRollbackTimestampsByBranch().entrySet()) {
				commits.add(new CommitDescriptor(entry.getKey(), entry.getValue()));
			}
			messages.add(exception.getMessage());
		}
		// Messages are joined in exception order, for example "Rollback requested: a; b".
		return new RollbackRequestedCommitDescriptor(commits, "Rollback requested: " + String.join("; ", messages));
	}

	/** @see #rollbackCommits */
	public List<CommitDescriptor> getRollbackCommits() {
		return Collections.unmodifiableList(rollbackCommits);
	}

	/** @see #rollbackReason */
	public String getRollbackReason() {
		return rollbackReason;
	}
}

package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.TriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Rolls the data of a project back to the job's scheduling commit: on each branch, the data of
 * later commits (and of commits derived from them) is removed, so that they are analysed again.
 */
public class RollbackTrigger extends TriggerBase {

	@Override
	public void execute() throws SolmeRioException {
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openRawProjectStorageSystem(getProjectId());
		// The commit graph is read before any store is rolled back.
		Map<String, Long> timestampByBranch = buildRollbackTimestampForBranchMap(jobDescriptor.getSchedulingCommit(),
				IndexUtils.listCommitTrees(projectStorageSystem), projectStorageSystem);
		IndexSchema schema = projectStorageSystem.getSchema();
		StoreRollbackUtils.performRollbackOfAllStores(projectStorageSystem, schema, timestampByBranch);
		getLogger().info("Rolled back project " + getProjectId() + " to " + timestampByBranch);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/**
	 * Returns for each affected branch the timestamp of the latest data that is kept. The rollback
	 * commit (each commit of a {@link RollbackRequestedCommitDescriptor}) is resolved to the actual
	 * commit at or before it; commits after it are removed, and so are all commits of the given
	 * commit graph that descend from removed commits.
	 */
	public static Map<String, Long> buildRollbackTimestampForBranchMap(CommitDescriptor rollbackCommit,
			List<ParentedCommitDescriptor> commits, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		List<CommitDescriptor> rollbackCommits = new ArrayList<>();
		// A rollback request can carry several commits, e.g. one per branch.
		if (rollbackCommit instanceof RollbackRequestedCommitDescriptor) {
			rollbackCommits.addAll(((RollbackRequestedCommitDescriptor) rollbackCommit).getRollbackCommits());
		} else {
			rollbackCommits.add(rollbackCommit);
		}

		CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		Map<String, Long> timestampByBranch = new HashMap<>();
		for (CommitDescriptor commit : rollbackCommits) {
			// If no actual commit is at or before the requested one, the requested timestamp
			// itself is used.
			Optional<CommitDescriptor> actualCommit = commitIndex.getFirstActualCommitBeforeOrAt(commit, 0);
			long timestamp = actualCommit.map(CommitDescriptor::getTimestamp).orElse(commit.getTimestamp());
			// Several commits on one branch keep the earliest, e.g. 100 and 80 give 80.
			timestampByBranch.merge(commit.getBranchName(), timestamp, Math::min);
		}

		// Repeats until no bound drops, because lowering one branch can make commits on other
		// branches descend from removed ones. Each change removes one more commit, so the loop
		// ends.
		boolean changed = true;
		while (changed) {
			changed = false;
			for (ParentedCommitDescriptor commit : commits) {
				if (shouldBeDeleted(commit, timestampByBranch)) {
					// Commits already removed need not be checked.
					continue;
				}
				for (CommitDescriptor parent : commit.getParentCommits()) {
					if (shouldBeDeleted(parent, timestampByBranch)) {
						// Timestamp minus one removes this commit and keeps everything before it,
						// e.g. a commit at 500 gives 499. The min never raises an existing bound,
						// and unaffected branches get their first entry here.
						timestampByBranch.merge(commit.getBranchName(), commit.getTimestamp() - 1, Math::min);
						changed = true;
						break;
					}
				}
			}
		}
		return timestampByBranch;
	}

	/** Returns whether the commit is removed by a rollback to the given timestamps per branch. */
	public static boolean shouldBeDeleted(CommitDescriptor commit, Map<String, Long> timestampByBranch) {
		Long timestamp = timestampByBranch.get(commit.getBranchName());
		// Branches without an entry are untouched, and a commit exactly at the bound is kept.
		return timestamp != null && commit.getTimestamp() > timestamp;
	}
}

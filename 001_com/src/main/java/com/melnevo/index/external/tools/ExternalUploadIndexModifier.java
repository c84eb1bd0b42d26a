package com.melnevo.index.external.tools;

import com.melnevo.index.backup.ExternalUploadIndexRepairer;
import com.melnevo.index.external.ExternalUploadIndexBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A wrapper for creating modifications to {@link ExternalUploadIndexBase}s. This fixes common pitfalls, like deleting
 * commits vs. commit history being in VCS projects as well as scheduling rollbacks so those modifications can be
 * propagated to the renderer nodes. The wrapper is intended to be used for modifications/repairs while Melnevo runs
 * as an observer for these modifications if the Melnevo instance is already running.
 * <p>
 * The modification storage system must not be committed while modifications are in progress (e.g. somebody printing
 * the contents of the store).
 * In addition, calls to {@link #getInputResultStore()} can only be made while all related modifications are complete.
 * The same store or one based on it should not be used for modifications through other utilities at the same time.
 */
public class ExternalUploadIndexModifier<COMMIT extends Serializable> {

	/**
	 * Storage system for reading from the store.
	 */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/**
	 * Transactional storage system for all modifications.
	 */
	private final TransactionalStorageSystem transactionalStorageSystem;

	/**
	 * A {@link SchemaAwareStorageSystem} that operates on the {@link #transactionalStorageSystem}.
	 */
	private final SchemaAwareStorageSystem modificationStorageSystem;

	/**
	 * The input store, the store as it was before the modification.
	 */
	private final IStore inputResultStore;

	/**
	 * The store where all modifications have been performed, the repaired store.
	 */
	private final IStore outputResultStore;

	/**
	 * List of all commits that will need to be rolled back.
	 */
	private final List<CommitDescriptor> rollbackCommits = new ArrayList<>();

	/**
	 * The name of the processed store.
	 */
	private final String indexName;

	/**
	 * The type of the processed store.
	 */
	private final Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass;

	/**
	 * Creates a new instance, initializing the input and output store.
	 */
	public ExternalUploadIndexModifier(IStorageSystem rawProjectStorageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			IFactory<IStore, StorageException> tempStoreCreator,
			String indexName, Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass)
			throws StorageException {
		// Reads go through the raw project storage system directly, so the input store keeps the
		// state from before any modification until the transaction is committed.
		projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem, storageSystemCacheProvider);
		// Every write goes through this transactional wrapper, so nothing reaches the raw storage
		// system until commitChanges() is called.
		transactionalStorageSystem = new TransactionalStorageSystem(
				rawProjectStorageSystem, storageSystemCacheProvider, tempStoreCreator);
		// This uses its own standalone cache provider, so reads of uncommitted modifications are
		// not mixed with the project's shared caches.
		modificationStorageSystem = new SchemaAwareStorageSystem(
				transactionalStorageSystem, StorageCacheRegistry.createStandaloneCacheProvider());
		this.indexName = indexName;
		this.indexClass = indexClass;
		// Both stores open the same index by name and class. Only the storage system behind them
		// differs, so input and output differ only by the pending modifications.
		inputResultStore = openRawExternalUploadIndex(projectStorageSystem);
		outputResultStore = openRawExternalUploadIndex(modificationStorageSystem);
	}

	/**
	 * Deletes a commit, if existing, from the external upload store.
	 */
	public boolean deleteExistingCommit(CommitDescriptor commitDescriptor) throws StorageException {
		// This is resolved against the input store because the output store may already hold
		// rolled-back state. A null result means the commit is not in the store, and nothing is
		// rolled back or committed.
		ParentedCommitDescriptor deleteCommit = HistoryUtils.resolveParentedCommit(inputResultStore, commitDescriptor);
		if (deleteCommit == null) {
			return false;
		}

		// The rollback goes to just before the deleted commit, so the commit itself and everything
		// after it on affected branches is removed from the output store.
		CommitDescriptor rollbackCommit = deleteCommit.cloneWithDecrementedTimestamp();
		Map<String, Long> timestampByBranch = rollbackTo(rollbackCommit);

		replayCommits(timestampByBranch, new IReplayFilter() {

			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor commit) {
				// we do not replay the delete commit
				return !commit.equals(deleteCommit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) {
				// we need to fix the parent of the follow-up commit, as the commit is missing
				if (!commit.getParentCommits().isEmpty()
						&& deleteCommit.equals(commit.getParentCommits().get(0))) {
					// A follow-up commit takes over the parents of the deleted commit, so the
					// history stays connected past the gap.
					return new ParentedCommitDescriptor(commit, deleteCommit.getParentCommits());
				}
				return commit;
			}
		});
		// This is committed only after the replay, so the rollback and the re-added commits become
		// visible together.
		commitChanges();
		return true;
	}

	/**
	 * Commits all pending changes. Note that after this every store created from the storage system must be
	 * reinitialized as otherwise the contents are outdated (and further commits will fail!).
	 */
	private void commitChanges() throws StorageException {
		transactionalStorageSystem.commit();
	}

	/**
	 * Deletes the given commits from the input store. This will remove the commit items but not the commit history
	 * itself.
	 */
	public void deleteCommits(final Set<CommitDescriptor> commitsToDelete) throws StorageException {
		// The map is keyed by branch, and each value holds all deleted commits on that branch. The
		// earliest of them is picked below.
		Map<String, List<CommitDescriptor>> earliestTimestampByBranch = commitsToDelete.stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));

		// For each branch, the rollback target is just before its oldest deleted commit. For
		// example, deleting main@100 and main@200 rolls main back to main@99.
		List<CommitDescriptor> firstDeletedCommits = CollectionUtils.map(earliestTimestampByBranch.values(),
				commits -> Collections.min(commits).cloneWithDecrementedTimestamp());

		// One combined rollback descriptor covers every affected branch, so a single rollback call
		// removes the data of all of them.
		Map<String, Long> timestampByBranch = rollbackTo(new RollbackRequestedCommitDescriptor(firstDeletedCommits,
				"Internal in " + ExternalUploadIndexModifier.class));

		replayCommits(timestampByBranch, new IReplayFilter() {
			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor commit) {
				// all commits that have not been set to be deleted may be readded
				return !commitsToDelete.contains(commit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) throws StorageException {
				CommitDescriptor parent = commit.getFirstParentCommit();
				// we find the first parent that is not deleted
				while (parent != null && commitsToDelete.contains(parent)) {
					// Parents are resolved in the input store, because deleted commits are already
					// gone from the output store after the rollback.
					parent = HistoryUtils.resolveParentedCommit(inputResultStore, parent)
							.getFirstParentCommit();
				}
				if (parent == null) {
					// When every ancestor was deleted, the commit becomes a root with no parents.
					return new ParentedCommitDescriptor(commit, Collections.emptyList());
				}
				return new ParentedCommitDescriptor(commit, parent);
			}
		});

		commitChanges();
	}

	/**
	 * Replays all commits that are not roll backed by the given time stamps into the output store. The filter can
	 * prevent some of those commits from being replayed, can remove further commits or change the parents of commits.
	 */
	private void replayCommits(Map<String, Long> timestampByBranch, IReplayFilter replayFilter) throws StorageException {
		// An empty map means no branch was rolled back, so there is nothing to replay. This is the
		// case in prepareForAddition when the upload is on HEAD.
		if (timestampByBranch.isEmpty()) {
			return;
		}

		List<ParentedCommitDescriptor> allArtificialCommits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(new CommitLayeringBranchingLayer(inputResultStore));

		// Commits are replayed in sorted order, so each parent is copied into the output store
		// before its children.
		for (ParentedCommitDescriptor artificialCommit : CollectionUtils.sort(allArtificialCommits)) {
			// Only commits that the rollback removed from the output store are candidates. Commits
			// that stayed are already present and would be duplicated.
			boolean needsReplay = RollbackTrigger.shouldBeDeleted(artificialCommit, timestampByBranch)
					&& replayFilter.mayBeReplayed(artificialCommit);
			if (needsReplay) {
				ExternalUploadIndexRepairer.copyCommit(indexName, indexClass,
						replayFilter.adjustParent(artificialCommit), inputResultStore, outputResultStore);
			}
		}
	}

	/**
	 * Performs the actual rollback and returns the time stamp per branch of last commit that will not be deleted (per
	 * branch).
	 */
	private Map<String, Long> rollbackTo(CommitDescriptor rollbackCommit) throws StorageException {
		// The per-branch timestamps are computed from the unmodified project storage system, while
		// the deletion itself runs on the modification storage system.
		Map<String, Long> timestampByBranch = RollbackTrigger.buildRollbackTimestampForBranchMap(rollbackCommit,
				IndexUtils.listCommitTrees(projectStorageSystem), projectStorageSystem);
		StoreRollbackUtils.performRollback(modificationStorageSystem, indexName, projectStorageSystem.getSchema(),
				timestampByBranch);

		// Every rollback is remembered so scheduleRollbackIfNeeded can tell the scheduler about
		// all of them.
		rollbackCommits.add(rollbackCommit);
		return timestampByBranch;
	}

	/**
	 * Opens the external analysis result store without any processing or hiding of any layer.
	 */
	private IStore openRawExternalUploadIndex(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// The trailing arguments open the store without processing or hidden layers, so artificial
		// commit layers can be read and copied directly.
		return projectStorageSystem.openStoreChecked(indexName, indexClass,
				projectStorageSystem, true, null);
	}

	/**
	 * Schedules a rollback to the given base commit in the scheduler, so the cleaned version in the output store is
	 * used by the renderers again and locks released in the scheduler. Returns whether any rollback was actually
	 * scheduled.
	 */
	public boolean scheduleRollbackIfNeeded(String projectName, IndexLayer indexLayer) throws StorageException {
		if (rollbackCommits.isEmpty()) {
			return false;
		}

		// A single rollback is scheduled as it is. Several rollbacks are merged into one rich
		// descriptor that carries all of them, so only one job is scheduled.
		CommitDescriptor rollbackCommit = rollbackCommits.get(0);
		if (rollbackCommits.size() > 1) {
			rollbackCommit = new RichCommitDescriptor(rollbackCommit, Collections.emptyList(), rollbackCommits,
					Collections.emptyList());
		}
		JobDescriptor rollbackJob = new JobDescriptor(projectName, ForceRollbackTrigger.class,
				rollbackCommit, "Scheduled due to external analysis data modification.");

		SchedulerCommunicator.scheduleExternalJob(indexLayer, rollbackJob);
		return true;
	}

	/**
	 * Fixes the store so a new upload at the given commit can be stored. This will either roll back, if necessary, or
	 * determine the parent commit. Returns the artificial commit that must be added to bring the output store fully in
	 * sync with all follow-up changes, using {@link #completeAddition}.
	 */
	public AdditionInfo prepareForAddition(CommitDescriptor uploadCommit) throws StorageException {
		// The HEAD is read from the input store, which has not been modified yet at this point.
		CommitDescriptor lastCommit = getLastCommitOnBranch(inputResultStore, uploadCommit.getBranchName());

		Map<String, Long> timestampByBranch = Collections.emptyMap();
		List<CommitDescriptor> parentCommits = new ArrayList<>();
		// There are three cases: an empty branch takes its parent from the VCS history, an upload
		// newer than HEAD is appended, and anything else forces a rollback.
		if (lastCommit == null) {
			// no data has been stored on the branch yet
			findBestParentCommit(uploadCommit).ifPresent(parentCommits::add);
		} else if (lastCommit.getTimestamp() < uploadCommit.getTimestamp()) {
			// we are dealing with an upload on the current HEAD
			parentCommits.add(lastCommit);
		} else {
			// we are detecting a rollback and need to delete all data from that commit on
			// as this rollback can also affect other branches, we need to perform the roll back on the whole store
			CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
			// The rollback runs on the whole store, not just this branch, because other branches
			// may be based on commits at or after the upload.
			timestampByBranch = rollbackTo(rollbackCommit);
			// we search for an artificial HEAD of the same branch again, as this one changes after a rollback
			lastCommit = getLastCommitOnBranch(outputResultStore, uploadCommit.getBranchName());
			if (lastCommit == null) {
				findBestParentCommit(uploadCommit).ifPresent(parentCommits::add);
			} else {
				parentCommits.add(lastCommit);
			}
		}

		// The returned parents list may be empty when no suitable parent exists, and the commit is
		// then stored as a root.
		return new AdditionInfo(timestampByBranch, new ParentedCommitDescriptor(uploadCommit, parentCommits));
	}

	/**
	 * This may only be called once all related modifications are complete.
	 */
	public IStore getInputResultStore() {
		return inputResultStore;
	}

	/**
	 * Returns the last or HEAD commit known for the given branch.
	 */
	private static CommitDescriptor getLastCommitOnBranch(IStore store, String branchName) throws StorageException {
		BranchCommitInfo headCommit = BranchCommitInfoBasedBranchingLayerBase.readHeadCommit(branchName, store);
		if (headCommit == null) {
			return null;
		}
		// The stored commit name is parsed back into a branch name and a timestamp.
		Pair<String, Long> parsed = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(headCommit.getCommitName());
		return new CommitDescriptor(parsed.getFirst(), parsed.getSecond());
	}

	/**
	 * Tries to determine a commit that preceded the given commit in the (VCS) history without actually storing its
	 * content.
	 */
	private Optional<CommitDescriptor> findBestParentCommit(CommitDescriptor writeCommit) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(
				CommitDescriptorIndex.class, null);

		// Searching at the decremented timestamp excludes the upload commit itself, so only
		// strictly earlier commits qualify.
		Optional<CommitDescriptor> existingCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(
				writeCommit.cloneWithDecrementedTimestamp(), 0);
		if (existingCommit.isPresent()) {
			List<CommitDescriptor> storedHistory = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(
					existingCommit.get(), 0);
			List<CommitDescriptor> knownCommits = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
					new CommitLayeringBranchingLayer(
							inputResultStore));

			// Only VCS ancestors that already have data in this store can act as parents. The
			// newest of them is chosen.
			Set<CommitDescriptor> intersection = CollectionUtils.intersectionSet(storedHistory, knownCommits);
			if (!intersection.isEmpty()) {
				return Optional.of(Collections.max(intersection));
			}
		}
		return Optional.empty();
	}

	public SchemaAwareStorageSystem getModificationStorageSystem() {
		return modificationStorageSystem;
	}

	/**
	 * Replays all commits after the related roll back and adds the artificial commit so the rendered store has the
	 * same parent commit as the input store. Also commits all changes afterwards.
	 */
	public void completeAddition(AdditionInfo rollbackInformation) throws StorageException {
		// Only commits removed by the rollback in prepareForAddition are replayed. If no rollback
		// happened, this call only commits.
		replayCommits(rollbackInformation.timestampByBranch, new IReplayFilter() {
			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor artificialCommit) {
				// we have copied this commit already
				return !artificialCommit.equals(rollbackInformation.artificialWriteCommit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor artificialCommit) {
				// if the commit has the same parent commit as we use, we need it as parent commit as we write the element
				// first but then do a rollback and replay the commits back in after that
				CommitDescriptor commitParent = artificialCommit.getFirstParentCommit();
				CommitDescriptor writeParent = rollbackInformation.artificialWriteCommit.getFirstParentCommit();
				// Commits that shared the parent of the newly written commit are re-parented onto
				// it, so the new commit sits between them and their old parent.
				if (commitParent != null && commitParent.equals(writeParent)) {
					return new ParentedCommitDescriptor(artificialCommit, Collections
							.singletonList(rollbackInformation.artificialWriteCommit));
				}
				return artificialCommit;
			}
		});
		commitChanges();
	}

	/**
	 * Object with the necessary information to transfer the new commit from as it will be written to the output
	 * store back to the input store.
	 */
	public static final class AdditionInfo {

		/**
		 * This map is empty when prepareForAddition did not need a rollback.
		 */
		private final Map<String, Long> timestampByBranch;

		private final ParentedCommitDescriptor artificialWriteCommit;

		private AdditionInfo(Map<String, Long> timestampByBranch,
				ParentedCommitDescriptor writeCommit) {
			this.timestampByBranch = timestampByBranch;
			this.artificialWriteCommit = writeCommit;
		}

		public ParentedCommitDescriptor getArtificialWriteCommit() {
			return artificialWriteCommit;
		}
	}

	/**
	 * Interface for the filter that can be used when replaying commits.
	 */
	private interface IReplayFilter {

		/**
		 * May the given commit be copied/replayed?
		 */
		boolean mayBeReplayed(ParentedCommitDescriptor artificialCommit);

		/**
		 * Adjust the parent of the given commit.
		 */
		ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor artificialCommit) throws StorageException;
	}
}

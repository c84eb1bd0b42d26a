package com.melnevo.index.backup;

import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * <p>
 * Project may get into an inconsistent state, as we write to multiple different
 * stores. The inconsistencies this class detects involve that a commit does not
 * have its parent commit as direct predecessor on the commit info store.
 *
 * <p>
 * This class can be used to repair such inconsistencies. In such a case a
 * project configuration backup needs to be merged with a index backup which
 * holds the contents of all stores that are associated with the project
 * configuration backup. The index backup must be more fine-grained than the
 * project configuration backup, so there can also be a additional index backup
 * stored only locally.
 */
public class ExternalUploadIndexRepairer {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Takes a store and checks on a per-branch basis when inconsistencies where
	 * found. It stores the timestamp of the first commit on each branch that is
	 * affected by an inconsistency.
	 *
	 * @return A map which contains for each branch id the timestamp of the first
	 *         inconsistent commit. It is empty if the store is consistent!
	 */
	public static Map<String, Long> validateStore(CompressingStore externalAnalysisResultStore)
			throws StorageException {
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = getBranchToCommitsMapping(
				externalAnalysisResultStore);
		Map<String, Long> earliestInconsistentCommitByBranch = new HashMap<>();
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			validateCommitsOnBranch(entry.getValue(), earliestInconsistentCommitByBranch);
		}
		return earliestInconsistentCommitByBranch;
	}

	private static void validateCommitsOnBranch(List<ParentedCommitDescriptor> commitsOnBranch,
			Map<String, Long> earliestInconsistentCommitsByBranch) {
		CommitDescriptor expectedFirstParent = null;
		// Commits are sorted so that each commit's first parent is expected to be the commit just
		// before it on the same branch.
		List<ParentedCommitDescriptor> orderedCommits = CollectionUtils.sort(commitsOnBranch);
		if (!orderedCommits.isEmpty()) {
			// The oldest commit's own parent is accepted as is, because it may point to another
			// branch or be empty.
			expectedFirstParent = orderedCommits.get(0).getFirstParentCommit();
		}
		for (ParentedCommitDescriptor commitDescriptor : orderedCommits) {
			CommitDescriptor actualFirstParent = commitDescriptor.getFirstParentCommit();
			if (!Objects.equals(expectedFirstParent, actualFirstParent)) {
				earliestInconsistentCommitsByBranch.put(commitDescriptor.getBranchName(),
						commitDescriptor.getTimestamp());
				LOGGER.warn("Found inconsistency for commit " + commitDescriptor + ". Should have parent "
						+ expectedFirstParent + " but has parent " + actualFirstParent + ".");
				// Only the first inconsistency per branch is recorded; everything from that
				// timestamp on is treated as affected.
				break;
			}
			// The next commit must have this branch and timestamp as its first parent.
			expectedFirstParent = new CommitDescriptor(commitDescriptor.getBranchName(),
					commitDescriptor.getTimestamp());
		}
	}

	/**
	 * Rolls back all affected branches to just before their first inconsistent
	 * commit.
	 */
	public static void performRollbackForInconsistentBranches(CompressingStore compressingMergedStore,
			Map<String, Long> inconsistentCommitByBranch) throws StorageException {
		Map<String, Long> rollbackMap = new HashMap<>();
		for (Map.Entry<String, Long> entry : inconsistentCommitByBranch.entrySet()) {
			// Rolls back to one millisecond before the first bad commit, so that commit and all
			// later ones are removed while earlier ones stay.
			rollbackMap.put(entry.getKey(), entry.getValue() - 1);
		}
		new CommitLayeringBranchingLayer(compressingMergedStore).performRollback(rollbackMap);
	}

	private static Map<String, List<ParentedCommitDescriptor>> getBranchToCommitsMapping(IStore store)
			throws StorageException {
		// Commits from all branches are grouped by branch name, so each list holds a single
		// branch.
		return HistoryUtils.<ParentedCommitDescriptor>extractCommitDescriptorsFromRawBranchedStore(new CommitLayeringBranchingLayer(store))
				.stream().collect(Collectors.groupingBy(CommitDescriptor::getBranchName));
	}

	/**
	 * Merges the inconsistent branches of the given index from the detailed
	 * backup into the merged store. If the project is expected to exist and no
	 * rollback is scheduled, triggers a ExternalAnalysisResultsChangeRetriever
	 * execution.
	 *
	 * @param inconsistentCommitsByBranch
	 *            see {@link #validateStore(CompressingStore)} method in this class.
	 */
	public static <COMMIT extends Serializable> void merge(Map<String, Long> inconsistentCommitsByBranch,
			CompressingStore inputStore, IStorageSystem rawProjectStorageSystem, IndexLayer indexLayer,
			String projectName, boolean projectIsExpectedToExist, String indexName,
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass) throws StorageException {
		// Modifications are staged in in-memory stores before they are applied to the raw project
		// storage.
		ExternalUploadIndexModifier<?> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(projectName), InMemoryStore::new, indexName,
				indexClass);
		SchemaAwareStorageSystem modificationStorageSystem = modifier.getModificationStorageSystem();
		CompressingStore outputStore = new CompressingStore(modificationStorageSystem.openStore(indexName));
		List<ParentedCommitDescriptor> orderedCommitsToWrite = determineCommitsToWrite(inconsistentCommitsByBranch,
				inputStore);
		// Commits are processed in sorted order so parents are rewritten before their children.
		for (ParentedCommitDescriptor commit : orderedCommitsToWrite) {
			ExternalUploadIndexModifier.AdditionInfo addition = modifier.prepareForAddition(commit);
			// The commit is written under an artificial commit chosen by the modifier, not under
			// its original timestamp.
			ParentedCommitDescriptor rewriteCommit = addition.getArtificialWriteCommit();
			LOGGER.warn("Rewriting commit " + commit.toStringWithParents() + " to "
					+ rewriteCommit.toStringWithParents());
			copyCommit(indexName, indexClass, rewriteCommit, inputStore, outputStore);
			// Must follow copyCommit so the addition is completed only after its data has been
			// written.
			modifier.completeAddition(addition);
		}
		// The retriever is triggered only if the project should exist and no rollback was
		// scheduled.
		if (projectIsExpectedToExist && !modifier.scheduleRollbackIfNeeded(projectName, indexLayer)) {
			SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer,
					projectName, ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
		}
	}

	/**
	 * Takes the changes introduced by the given commit and writes it to the output
	 * store.
	 */
	public static <COMMIT extends Serializable> void copyCommit(String indexName,
																Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass,
																ParentedCommitDescriptor commit, IStore inputStore, IStore outputStore)
			throws StorageException {
		// Only these index names are supported; any other name fails with an AssertionError
		// instead of skipping silently.
		switch (indexName) {
			case "external-analysis-results":
				ExternalAnalysisResultIndexUtils.copyCommit(commit, inputStore, outputStore);
				break;
			case "external-architecture-uploads":
			case "element-review-uploads":
			case "finding-blacklist-staging":
				copyGenericCommit(indexClass, commit, inputStore, outputStore);
				break;
			default:
				throw new AssertionError("No commit copy support available for index " + indexName);
		}
	}

	/**
	 * Opens the index on the historic input store and on the output store at the
	 * given commit and copies the commit info from input to output.
	 */
	private static <COMMIT extends Serializable> void copyGenericCommit(
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, ParentedCommitDescriptor commit,
			IStore inputStore, IStore outputStore) throws StorageException {
		// Reads the input as of the commit's timestamp, but the output writes at that timestamp
		// while reading head.
		IStore historizedInputStore = HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())
				.createStore(inputStore, new SchemaEntry(indexClass));
		ExternalUploadIndexBase<COMMIT> inputIndex = createIndex(indexClass, historizedInputStore);

		IStore historizedOutputStore = HistoryAccessOption
				.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp())
				.createStore(outputStore, new SchemaEntry(indexClass));
		ExternalUploadIndexBase<COMMIT> outputIndex = createIndex(indexClass, historizedOutputStore);
		// Only the commit info is copied, not other index contents.
		outputIndex.setCommitInfo(inputIndex.getCommitInfo());
	}

	private static <COMMIT extends Serializable> ExternalUploadIndexBase<COMMIT> createIndex(
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, IStore store) throws StorageException {
		try {
			// The index class must have a public constructor that takes an IStore; otherwise a
			// StorageException is thrown.
			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			throw new StorageException("Failed to open index: " + e.getMessage(), e);
		}
	}

	private static List<ParentedCommitDescriptor> determineCommitsToWrite(
			Map<String, Long> inconsistentCommitsByBranch, CompressingStore inputStore) throws StorageException {
		Map<String, List<ParentedCommitDescriptor>> commitsByBranchName = getBranchToCommitsMapping(inputStore);

		return commitsByBranchName.entrySet().stream().flatMap(entry -> {
			String branchName = entry.getKey();
			// Branches with no recorded inconsistency add no commits.
			if (inconsistentCommitsByBranch.containsKey(branchName)) {
				long firstInConsistentCommitOnBranch = inconsistentCommitsByBranch.get(branchName);
				return entry.getValue().stream()
						.filter(commit -> commit.getTimestamp() >= firstInConsistentCommitOnBranch);
			}
			return Stream.empty();
		}).distinct().sorted().collect(Collectors.toList());
	}

}

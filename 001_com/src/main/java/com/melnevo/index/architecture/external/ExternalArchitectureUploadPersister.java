/*
 * Merges the architecture uploads of a batch of commit tree nodes and writes the result to the
 * repository indexes as one revision. For each node it reads the upload info and the architecture
 * paths present in that node's parent commit on the upload branching layer, so each uploaded path
 * is reported as an edit if the parent already had it and as an add otherwise. Deletions go to the
 * same ArchitectureChangeSquasher, which holds one change per path. The squashed changes then
 * become history entries, log file entries, content index values and content removals. A
 * repository log entry with add, edit and delete counts takes the message and username of the last
 * upload. getCommitTreeIndex returns the index stored by setCommitTreeAndDelta, so it is null
 * until that setter has run.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.architecture.external.ArchitectureChangeSquasher.UniformPathChange;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexCache;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.UploadedArchitectureTokenElementDetail;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Processor that squashes the external architecture uploads of the given
 * commit tree nodes and writes the resulting changes as a single revision to
 * the repository indexes.
 */
@ASolmeRioProcessor
public class ExternalArchitectureUploadPersister extends ExternalUploadPersisterBase<ArchitectureUploadInfo> {

	/** The prefix used for revisions in the repository */
	private static final String REVISION_PREFIX = "Architecture Analysis";

	/** Token element index for storing the content */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index")
	public TokenElementIndex contentIndex;

	/** Branching layer holding the external architecture uploads */
	@ASolmeRioFieldParameter(parameter = "external-architecture-uploads", attribute = "branching-layer")
	public IBranchingLayer externalArchitectureUploadBranchingLayer;

	/** Index used to retrieve the commit tree */
	private CommitTreeIndex commitTreeIndex;

	/** Method with correct attributes to resolve dependency on commit tree. */
	@ASolmeRioParameter(name = "external-architecture-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(
			@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// The delta is not stored; it is only checked to be non-empty, and an empty delta fails
		// the assertion.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");
		this.commitTreeIndex = commitTreeIndex;
	}

	/**
	 * One squasher collects the changes of all nodes in list order, and storing runs once after
	 * the loop, so the whole batch becomes a single revision rather than one revision per node.
	 */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// Stays null when the node list is empty, which later skips the repository log entry.
		ArchitectureUploadInfo lastUploadInfo = null;

		ArchitectureChangeSquasher architectureChangeSquasher = new ArchitectureChangeSquasher();

		// first process all upload infos and merge changes
		for (ICommitTreeNode commitTreeNode : commitTreeNodes) {
			ExternalArchitectureUploadIndex uploadIndex = getExternalUploadIndex(commitTreeNode);
			ArchitectureUploadInfo uploadInfo = uploadIndex.getCommitInfo();
			processUploadInfo(uploadInfo, architectureChangeSquasher, commitTreeNode);
			lastUploadInfo = uploadInfo;
		}

		// Runs even for an empty node list; the squasher's map is then empty and only empty
		// collections are written.
		storeSquashedChanges(architectureChangeSquasher);

		if (lastUploadInfo != null) {
			// Counts one change type per squashed path; for example, two added paths and one
			// deleted path give ADD 2, EDIT 0 and DELETE 1.
			CounterSet<ERepositoryChangeType> counters = new CounterSet<>(CollectionUtils.map(
					architectureChangeSquasher.getOperationsByPath().values(),
					ArchitectureChangeSquasher.UniformPathChange::getRepositoryChangeType));
			// at least one upload has occurred
			writeRepositoryLogEntry(currentCommit, REVISION_PREFIX, lastUploadInfo.getMessage(),
					lastUploadInfo.getUsername(), counters.getValue(ERepositoryChangeType.ADD),
					counters.getValue(ERepositoryChangeType.EDIT), counters.getValue(ERepositoryChangeType.DELETE));
		}
	}

	/** Persist the squashed changes */
	private void storeSquashedChanges(ArchitectureChangeSquasher architectureChangeSquasher) throws SolmeRioException {
		// Each path appears once in this map, so each path lands in at most one of contentValues
		// and removedContentElements.
		Map<UniformPath, UniformPathChange> operationsByPath = architectureChangeSquasher.getOperationsByPath();
		PairList<UniformPath, ElementHistoryEntry> historyValues = new PairList<>(operationsByPath.size());
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>(operationsByPath.size());

		PairList<String, TokenElementInfo> contentValues = new PairList<>();
		List<UniformPath> removedContentElements = new ArrayList<>();

		// The cache is built before any index is written, so the existence checks below see the
		// content index as it was before this batch.
		TokenElementIndexCache tokenIndexCache = createTokenIndexCache(operationsByPath);
		for (Map.Entry<UniformPath, UniformPathChange> entry : operationsByPath.entrySet()) {
			UniformPath uniformPath = entry.getKey();
			UniformPathChange uniformPathChange = entry.getValue();

			ERepositoryChangeType changeType = uniformPathChange.getRepositoryChangeType();
			boolean isDelete = changeType == ERepositoryChangeType.DELETE;
			boolean architectureExists = (tokenIndexCache.getTokenElementInfo(uniformPath) != null);
			String uniformPathAsString = uniformPath.toString();

			// History and log entries are recorded for every path, including those whose content
			// change is ignored below with a warning.
			historyValues.add(uniformPath, new ElementHistoryEntry(changeType, currentCommit));
			logFileEntries.add(new RepositoryLogFileEntry(currentCommit, uniformPathAsString, isDelete));

			// A delete of an existing path removes its content, and a delete of a missing path
			// only logs a warning. An add of an existing path only warns and keeps the stored
			// content. Everything else, which includes an edit of a path not in the content index,
			// stores new content.
			if (isDelete) {
				if (architectureExists) {
					// token element does not need to be placed in content index
					removedContentElements.add(uniformPath);
				} else {
					getLogger().warn("Ignored attempt to delete non-existing architecture: " + uniformPath);
				}
			} else if ((changeType == ERepositoryChangeType.ADD) && architectureExists) {
				getLogger().warn("Ignored attempt to overwrite repository architecture with path " + uniformPath);
			} else {
				// createTokenElement throws if the change carries no content, which aborts the
				// whole batch before anything is persisted.
				contentValues.add(uniformPathAsString, createTokenElement(uniformPathAsString, uniformPathChange));
			}
		}

		persistSquashedChanges(historyValues, logFileEntries, contentValues, removedContentElements);
	}

	/** Creates the token element cache for the changed paths. */
	private TokenElementIndexCache createTokenIndexCache(Map<UniformPath, UniformPathChange> operationsByPath)
			throws StorageException {
		// Limits the cache to the changed paths, which are the only ones looked up in
		// storeSquashedChanges.
		return new TokenElementIndexCache(contentIndex, new ArrayList<>(operationsByPath.keySet()));
	}

	/** Writes the collected changes to the log, history and content indexes. */
	private void persistSquashedChanges(PairList<UniformPath, ElementHistoryEntry> historyValues,
			List<RepositoryLogFileEntry> logFileEntries, PairList<String, TokenElementInfo> contentValues,
			List<UniformPath> removedContentElements) throws StorageException {
		// Nothing is written until this point, so a failure while building token elements leaves
		// every index untouched.
		logFileIndex.insertEntries(logFileEntries);
		elementHistoryIndex.setValues(UniformPathCompatibilityUtil.convertPairList(historyValues));

		contentIndex.setValues(contentValues);
		// The set and remove calls touch disjoint keys, so their order does not change the result.
		contentIndex.removeValues(UniformPathCompatibilityUtil.asUniformPathStrings(removedContentElements));

	}

	/** Create the token elements. */
	private static TokenElementInfo createTokenElement(String uniformPathAsString,
			ArchitectureChangeSquasher.UniformPathChange uniformPathChange) throws SolmeRioException {

		// storeSquashedChanges never calls this for deletes; the assertion keeps that precondition
		// explicit.
		CCSMAssert.isFalse(uniformPathChange.getRepositoryChangeType() == ERepositoryChangeType.DELETE,
				"Cannot create token element for deleted path");

		if (uniformPathChange.getContent().isPresent()) {
			// The uploaded content is stored as XML with local preprocessing and tagged with an
			// UploadedArchitectureTokenElementDetail.
			return TokenElementInfo.createWithLocalPreprocessing(uniformPathAsString, ELanguage.XML,
					uniformPathChange.getContent().get(), CollectionUtils.emptyList(),
					Collections.singletonList(new UploadedArchitectureTokenElementDetail()));
		} else {
			throw new SolmeRioException("Content was null for " + uniformPathAsString + " (Change: "
					+ uniformPathChange.getRepositoryChangeType() + ")");
		}
	}

	/**
	 * Process a single {@link ArchitectureUploadInfo}. Calculate and report
	 * changes in the context of the commit history.
	 */
	private void processUploadInfo(ArchitectureUploadInfo uploadInfo,
			ArchitectureChangeSquasher architectureChangeSquasher, ICommitTreeNode commitTreeNode)
			throws SolmeRioException {
		// Uses the node's own commit on the upload branching layer to find its parent, so add and
		// edit are decided against the previous upload state, not against the content index.
		Set<String> existingArchitectures = getExistingArchitectures(getBranchCommitInfo(commitTreeNode));

		List<String> uniformPaths = uploadInfo.getUniformPaths();

		// Find edits: The edited architectures exist in the previous commit and
		// in this commit
		Set<String> editedArchitectures = new HashSet<>(uniformPaths);
		// Example: an upload of paths a and b whose parent commit held b and c gives the edited
		// set {b}, so a is reported as an add and b as an edit.
		editedArchitectures.retainAll(existingArchitectures);

		// report edits and adds
		for (int i = 0; i < uniformPaths.size(); i++) {
			// getArchitectures must be index-aligned with getUniformPaths and at least as long; a
			// shorter list throws IndexOutOfBoundsException.
			String architectureXml = uploadInfo.getArchitectures().get(i);
			String uniformPath = uniformPaths.get(i);
			// The last argument marks an edit; false means an add.
			architectureChangeSquasher.reportAddOrEdit(UniformPathCompatibilityUtil.convert(uniformPath),
					architectureXml, editedArchitectures.contains(uniformPath));
		}

		// report deletes
		uploadInfo.getDeletedArchitectures().stream().map(UniformPathCompatibilityUtil::convert)
				.forEach(architectureChangeSquasher::reportDelete);

	}

	private BranchCommitInfo getBranchCommitInfo(ICommitTreeNode commitTreeNode) throws StorageException {
		// Builds the commit name from the revision's branch name and the node's original
		// timestamp, which is the key for reading the commit from the upload layer.
		byte[] commitName = BranchCommitInfoBasedBranchingLayerBase
				.createCommitName(commitTreeNode.getRevision().getBranchName(), commitTreeNode.getOriginalTimestamp());
		return externalArchitectureUploadBranchingLayer.readCommit(commitName);
	}

	@Override
	protected String getRepositoryIdentifier() {
		return "architecture upload";
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.ARCHITECTURE_CHANGE;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		// Null until setCommitTreeAndDelta has been called.
		return commitTreeIndex;
	}

	/** Get existing architectures of previous commit. */
	private Set<String> getExistingArchitectures(BranchCommitInfo commitInfo) throws StorageException {
		// Without a parent commit nothing existed before, so every uploaded path of this node
		// counts as an add.
		if (commitInfo.getParentCommitName() == null) {
			return new HashSet<>();
		}

		// The parent commit name is parsed back into branch name and timestamp so the upload store
		// can be opened at that point in history.
		Pair<String, Long> branchNameAndTimestamp = BranchCommitInfoBasedBranchingLayerBase
				.parseCommitName(commitInfo.getParentCommitName());
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(branchNameAndTimestamp.getFirst(), branchNameAndTimestamp.getSecond());
		ExternalArchitectureUploadIndex externalArchitectureUploadPrevIndex = createExternalUploadIndex(
				externalArchitectureUploadBranchingLayer.openStore(historyAccessOption));

		// Copies the paths into a fresh set that processUploadInfo can use for retainAll.
		return new HashSet<>(externalArchitectureUploadPrevIndex.getAllArchitecturePaths());
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return externalArchitectureUploadBranchingLayer;
	}

	@Override
	protected ExternalArchitectureUploadIndex getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// Narrows the return type so callers reach getCommitInfo without a cast.
		return (ExternalArchitectureUploadIndex) super.getExternalUploadIndex(node);
	}

	@Override
	protected ExternalArchitectureUploadIndex createExternalUploadIndex(IStore baseStore) {
		return new ExternalArchitectureUploadIndex(baseStore);
	}
}

package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Abstract persister for external upload indexes.
 */
public abstract class ExternalUploadPersisterBase<T extends Serializable> extends SolmeRioProcessorBase {

	/** The commit to persist all data for. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor currentCommit;

	/**
	 * Read-only here, unlike the change retriever, which writes the shared indexes.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index")
	public ElementHistoryIndex elementHistoryIndex;

	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index")
	public RepositoryLogIndex logIndex;

	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index")
	public RepositoryLogFileIndex logFileIndex;

	/**
	 * Used only to build the schedulable filter. It must match the filter of non-code change
	 * retrievers.
	 */
	@ASolmeRioFieldParameter(parameter = "first-code-commit", attribute = "r-index")
	public FirstCodeCommitIndex firstCodeCommitIndex;

	@Override
	public Void process() throws SolmeRioException {
		// The node is looked up by adjusted timestamp, because currentCommit carries the adjusted
		// descriptor.
		CommitTree commitTree = getCommitTreeIndex().loadTree();
		ICommitTreeNode commitTreeNode = commitTree
				.getNodeByBranchAndAdjustedTimestamp(currentCommit.getBranchName(), currentCommit.getTimestamp());
		CCSMAssert.isNotNull(commitTreeNode, "Expected commit tree to contain node for " + currentCommit);
		// Nodes skipped before the first code commit have nothing to persist.
		if (commitTreeNode.getState() == ECommitTreeNodeState.SKIPPED) {
			return null;
		}

		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(currentCommit);
		CCSMAssert.isNotNull(parentedCommit,
				"Expected commit " + currentCommit + " to be present in commit descriptor index!");

		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		// Same rule as the non-code filter in the change retriever. Nodes on branches without a
		// code upload are not considered.
		Predicate<CommitTreeNode> isSchedulableFilter = node -> branchToFirstCodeCommit
				.containsKey(node.getBranchName());

		// Finds earlier nodes whose data must also be applied before this commit.
		List<ICommitTreeNode> additionalNodes = RepositoryContentUpdaterUtils
				.determineRequiredAdditionalNodesToBeScanned(parentedCommit, commitTreeNode,
						new BranchRenamingCommitTreeFacade(commitTree, new StringTransformation(),
								getCommitTreeIndex()),
						commitDescriptorIndex, false, isSchedulableFilter);

		// The helper's list is reversed to oldest first, and the current node is appended last, as
		// processCommitsForNodes requires.
		Collections.reverse(additionalNodes);
		additionalNodes.add(commitTreeNode);

		processCommitsForNodes(additionalNodes);

		return null;
	}

	/** Subclasses must override this and return the correct external upload branching layer. */
	protected abstract IBranchingLayer getExternalUploadBranchingLayer();

	/**
	 * Returns the external upload index for the branch and original timestamp of the given node.
	 */
	protected ExternalUploadIndexBase<T> getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// The store is read at the node's original timestamp, because adjusted timestamps may
		// differ from when the upload was stored.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(node.getRevision().getBranchName(), node.getOriginalTimestamp());

		return createExternalUploadIndex(getExternalUploadBranchingLayer().openStore(historyAccessOption));
	}

	/**
	 * Creates the correct external upload index to work on the given store.
	 */
	protected abstract ExternalUploadIndexBase<T> createExternalUploadIndex(IStore store);

	/**
	 * Applies the updates to the given sequence of nodes (oldest first, last being the node of changed commit).
	 * Implementations must read and release the necessary indexes as this is not done by this base class.
	 */
	protected abstract void processCommitsForNodes(List<ICommitTreeNode> nodes) throws SolmeRioException;

	/** Returns the {@link CommitTreeIndex} to store commit trees into. */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Returns an identifier for the repository that checks for external upload changes
	 */
	protected abstract String getRepositoryIdentifier();

	/**
	 * Returns the {@link ECommitType} to be entered in repository log entries.
	 */
	protected abstract ECommitType getCommitType();

	/**
	 * Creates a new {@link RepositoryLogEntry} and enters it into the {@link RepositoryLogIndex}.
	 */
	protected void writeRepositoryLogEntry(CommitDescriptor commit, String revisionPrefix, String commitMessage,
			String commitUser, int numAddedFiles, int numEditedFiles, int numDeletedFiles) throws StorageException {
		// The revision is the prefix, a colon, and the commit's string form, so entries from
		// different upload kinds stay distinct.
		String revision = revisionPrefix + ":" + commit.toString();
		RepositoryLogEntry logEntry = new RepositoryLogEntry(revision, commit, commitMessage, commitUser, numAddedFiles,
				numEditedFiles, numDeletedFiles, getRepositoryIdentifier(), getCommitType());
		logIndex.setEntry(logEntry);
	}

	/**
	 * Creates a new {@link RepositoryLogFileEntry} and enters it into the {@link RepositoryLogFileIndex}
	 */
	protected void writeRepositoryLogFileEntries(CommitDescriptor commit, Collection<String> addedOrChangedFiles,
			List<String> deletedFiles) throws StorageException {
		// Added and changed files are logged with the deleted flag false. Deleted files are logged
		// with it true.
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (String uniformPath : addedOrChangedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, false));
		}
		for (String uniformPath : deletedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, true));
		}
		logFileIndex.insertEntries(logFileEntries);
	}

}

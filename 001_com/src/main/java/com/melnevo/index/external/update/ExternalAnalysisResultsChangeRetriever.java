package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Loads changes from an ExternalAnalysisResultIndex.
 */
@ASolmeRioProcessor(description = "Loads changes from an ExternalAnalysisResultIndex.")
public class ExternalAnalysisResultsChangeRetriever
		extends ExternalUploadChangeRetrieverBase {

	/** Name of the commit tree index. */
	public static final String COMMIT_TREE_INDEX_NAME = "external-analysis-commit-tree";

	/**
	 * Branching layer containing the partially analyzed results to pull updates
	 * from.
	 */
	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "branching-layer")
	public IBranchingLayer externalAnalysisResultBranchingLayer;

	/**
	 * Accessor for the index containing the commit tree of the pulled
	 * revisions.
	 */
	@ASolmeRioFieldParameter(parameter = COMMIT_TREE_INDEX_NAME, attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/** Accessor for the index containing external analysis status information. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-status", attribute = "rw-index")
	public ExternalAnalysisStatusIndex statusIndex;

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return externalAnalysisResultBranchingLayer;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

	/** {@inheritDoc} */
	@Override
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {
		// The node is added to the tree before it is marked QUEUED, so a storage failure while
		// adding leaves no status behind.
		super.addNode(commitTree, commit, parentRevisions);
		markUploadAs(EExternalAnalysisProcessingStatus.QUEUED, commit);
	}

	/**
	 * Updates the status information for an uploaded external analysis.
	 * <p>
	 * In case there is no status information yet, a new status is created and
	 * filled with the partition from the stored commit info.
	 */
	private void markUploadAs(EExternalAnalysisProcessingStatus processingStatus, CommitDescriptor commit)
			throws StorageException {
		// A status already stored is extended with a new step; its partitions are left as they
		// are.
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
		if (status == null) {
			status = new ExternalAnalysisStatusInfo(commit, true);

			// The cast requires the configured result layer to be a CommitLayeringBranchingLayer,
			// otherwise this throws ClassCastException.
			ExternalAnalysisCommitInfo commitInfo = (ExternalAnalysisCommitInfo) ExternalUploadIndexBase.loadCommitInfo(
					(CommitLayeringBranchingLayer) externalAnalysisResultBranchingLayer, commit);
			// With no stored commit info the new status is saved without a partition.
			if (commitInfo != null) {
				status.addPartition(commitInfo.getPartition());
			}
		}
		// Each call appends a step, so marking the same commit twice records two steps.
		status.addProcessingStep(new ExternalAnalysisProcessingStepInfo(processingStatus, true));
		statusIndex.updateStatus(status);
	}

	@Override
	protected void reportSkippedNode(CommitTreeNode node) {
		// The descriptor uses the original timestamp, not the adjusted one used for skipping, so
		// it matches the key the upload was stored under.
		CommitDescriptor commit = new CommitDescriptor(node.getBranchName(), node.getOriginalTimestamp());
		try {
			markUploadAs(EExternalAnalysisProcessingStatus.SKIPPED, commit);
		} catch (StorageException e) {
			getLogger().error(e);
		}
	}
}

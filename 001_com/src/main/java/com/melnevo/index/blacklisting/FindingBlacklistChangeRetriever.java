package com.melnevo.index.blacklisting;

import com.melnevo.index.external.update.CommitTreeNodeSkipStrategyBase;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeStrategy;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Loads changes from the {@link FindingBlacklistStagingIndex}.
 */
@ASolmeRioProcessor(description = "Loads changes from the finding blacklist staging index.")
public class FindingBlacklistChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** prefix for the commit log message for blacklist events. */
	public static final String FINDING_BLACKLISTING_PREFIX = "finding-blacklisting";

	/** Name of the index from which the commit tree is retrieved. */
	public static final String COMMIT_TREE_INDEX_NAME = "finding-blacklist-commit-tree";

	/** Repository identifier of the finding blacklist uploads. */
	public static final String FINDING_BLACKLIST_REPOSITORY_IDENTIFIER = "Finding blacklist uploads";

	/** Branching layer for the upload index */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-staging", attribute = "branching-layer", description = "The finding blacklist staging index")
	public IBranchingLayer findingBlacklistStagingBranchingLayer;

	/** Index containing the commit tree. */
	@ASolmeRioFieldParameter(parameter = COMMIT_TREE_INDEX_NAME, attribute = "rw-index", description = "The index containing the commit tree")
	public CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return findingBlacklistStagingBranchingLayer;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return FINDING_BLACKLIST_REPOSITORY_IDENTIFIER;
	}

	@Override
	protected CommitTreeNodeSkipStrategyBase getCommitTreeNodeSkipStrategy(CommitTree commitTree, String branch,
			long timestampOfFirstCodeCommit) {
		// The strategy for skipping nodes in the commit tree uses the adjustment index, so that
		// blacklist uploads can be placed relative to the timestamp of the first code commit.
		return new ReadjustLastNodeStrategy(commitTree, branch, timestampOfFirstCodeCommit, timestampAdjustmentIndex);
	}
}

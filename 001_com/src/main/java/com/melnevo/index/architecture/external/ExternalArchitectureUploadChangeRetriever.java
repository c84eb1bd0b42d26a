/*
 * Supplies the shared external-upload change retriever with what is specific to architectures.
 * This covers the repository identifier used in the commit tree, the commit tree index and upload
 * branching layer injected from processor parameters, and the node skip strategy.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.external.update.CommitTreeNodeSkipStrategyBase;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeStrategy;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * A change retriever for external architecture uploads.
 */
@ASolmeRioProcessor(description = "Loads changes from an ExternalArchitectureUploadIndex.")
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/**
	 * Identifier of the repository in the Commit tree.
	 */
	public static final String REPOSITORY_IDENTIFIER = "architecture upload";

	/**
	 * Injected from the "external-architecture-uploads" parameter, the same name under which the
	 * architecture upload index is registered.
	 */
	@ASolmeRioFieldParameter(parameter = "external-architecture-uploads", attribute = "branching-layer")
	public IBranchingLayer externalArchitectureUploadBranchingLayer;

	@ASolmeRioFieldParameter(parameter = "external-architecture-commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	@Override
	protected String getRepositoryIdentifier() {
		return REPOSITORY_IDENTIFIER;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return externalArchitectureUploadBranchingLayer;
	}

	@Override
	protected CommitTreeNodeSkipStrategyBase getCommitTreeNodeSkipStrategy(CommitTree commitTree, String branch,
			long firstValidTimestampForBranch) {
		// A new strategy is built on each call from the tree, the branch, the first valid
		// timestamp and the inherited timestampAdjustmentIndex.
		return new ReadjustLastNodeStrategy(commitTree, branch, firstValidTimestampForBranch,
				timestampAdjustmentIndex);
	}
}

package com.melnevo.index.reviews;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** {@link ExternalUploadChangeRetrieverBase} for {@link ElementReviewCommit}. */
@ASolmeRioProcessor
public class ElementReviewChangeRetriever extends ExternalUploadChangeRetrieverBase {

    /** Name of the element review commit tree. */
    public static final String COMMIT_TREE_INDEX_NAME = "element-review-commit-tree";

    /** The identifier of the 'repository' containing the commit. */
    public static final String REPOSITORY_IDENTIFIER = "Review commits";

    /** Uploads of element review commits. */
    @ASolmeRioFieldParameter(parameter = ElementReviewUploadIndex.INDEX_NAME, attribute = "branching-layer")
    public IBranchingLayer reviewUploadBranchingLayer;

    /** The element review commit tree. */
    @ASolmeRioFieldParameter(parameter = COMMIT_TREE_INDEX_NAME, attribute = "rw-index")
    public CommitTreeIndex commitTreeIndex;

    /**
     * Must name the same commit tree the persister reads under COMMIT_TREE_INDEX_NAME.
     */
    @Override
    protected CommitTreeIndex getCommitTreeIndex() {
        return commitTreeIndex;
    }

    @Override
    protected IBranchingLayer getUploadBranchingLayer() {
        return reviewUploadBranchingLayer;
    }

    /**
     * Shared with the persister so both sides refer to the same pseudo-repository.
     */
    @Override
    protected String getRepositoryIdentifier() {
        return REPOSITORY_IDENTIFIER;
    }
}

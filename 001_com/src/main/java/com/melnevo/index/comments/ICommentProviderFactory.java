package com.melnevo.index.comments;

/**
 * Used to generate a IReviewComment for a given set of TrackedFinding objects stored inside a FindingsCluster.
 */
public interface ICommentProviderFactory {

    /**
     * Called once per cluster; the cluster type determines which factory implementation is used.
     */
    IReviewComment create(FindingsForReviewComment portableFindingsCluster, CommentProviderFactoryParameters params);

}

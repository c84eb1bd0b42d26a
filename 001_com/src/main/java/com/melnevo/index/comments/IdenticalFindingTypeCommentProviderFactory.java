/*
 * Turns a same-type finding cluster into an IdenticalFindingTypeCommentProvider, passing only the
 * commented commit and link provider from the parameters.
 */
package com.melnevo.index.comments;

public class IdenticalFindingTypeCommentProviderFactory implements ICommentProviderFactory {

    @Override
    public IReviewComment create(FindingsForReviewComment findingsForReviewComment,
                                 CommentProviderFactoryParameters parameters) {
        return new IdenticalFindingTypeCommentProvider(findingsForReviewComment, parameters.commentedCommit,
                parameters.linkProvider);
    }
}

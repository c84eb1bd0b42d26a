/*
 * Builds the method-structure comment provider from the cluster's findings, passing on only the
 * commented commit and the link provider from the parameters.
 */
package com.melnevo.index.comments;

/** Factory for creating {@link MethodStructureFindingsCommentProvider}s. */
public class MethodStructureFindingsCommentProviderFactory implements ICommentProviderFactory {

	@Override
	public IReviewComment create(FindingsForReviewComment findingsForReviewComment,
								 CommentProviderFactoryParameters parameters) {
		return new MethodStructureFindingsCommentProvider(findingsForReviewComment, parameters.commentedCommit,
				parameters.linkProvider);
	}
}

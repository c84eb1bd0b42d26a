/*
 * Wraps the single matched finding of a cluster in a SingleFindingCommentProvider; related
 * findings are ignored.
 */
package com.melnevo.index.comments;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Factory for creating {@link SingleFindingCommentProvider}s. */
public class SingleFindingCommentProviderFactory implements ICommentProviderFactory {

	@Override
	public IReviewComment create(FindingsForReviewComment findingsForReviewComment,
								 CommentProviderFactoryParameters parameters) {
		List<TrackedFinding> findings = findingsForReviewComment.getFindings();
		// Only the matched findings are counted, so a cluster from the one-finding-per-cluster
		// strategy always passes; the message shows the offending list.
		CCSMAssert.isTrue(findings.size() == 1,
				() -> "Expecting exactly one finding in single finding review comment factory but got: " + findings);
		// Safe to take the first element once the size check has held.
		return new SingleFindingCommentProvider(findings.get(0), parameters.commentedCommit, parameters.linkProvider);
	}
}

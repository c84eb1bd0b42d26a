/*
 * Turns element review uploads into review commits. The engine injects the review status index and
 * the upload branching layer into fields and must call setCommitTreeAndDelta, which stores the
 * commit tree index; until that call getCommitTreeIndex returns null. The overridden hooks give
 * the base class the branching layer, an ElementReviewUploadIndex factory, the repository
 * identifier and the CODE_REVIEW commit type. For a batch of commit tree nodes,
 * processCommitsForNodes reads each node's upload, writes the resulting statuses into the review
 * status index and records one repository log entry plus per-file entries for the current commit.
 */
package com.melnevo.index.reviews;

import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A {@link ExternalUploadPersisterBase} for listing
 * {@link ElementReviewCommit}s.
 */
@ASolmeRioProcessor
public class ElementReviewChangePersister extends ExternalUploadPersisterBase<ElementReviewCommit> {

	/** Self-reference for the review status index. */
	@ASolmeRioFieldParameter(parameter = "review-status", attribute = "rw-index")
	public ElementReviewStatusIndex reviewStatusIndex;

	/**
	 * The upload index used to store {@link ElementReviewCommit}s for this
	 * commit.
	 */
	@ASolmeRioFieldParameter(parameter = "element-review-uploads", attribute = "branching-layer")
	public IBranchingLayer uploadIndexBranchingLayer;

	/** Commit tree for all nodes in this delta. */
	private CommitTreeIndex rIndex;

	/** Sets the {@link CommitTreeIndex} and {@link KeyDelta}. */
	@ASolmeRioParameter(name = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME, minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(
			@ASolmeRioAttribute(name = "r-index") CommitTreeIndex rIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// An empty delta fails this assertion before anything is stored; only the commit tree is
		// kept, not the delta.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");

		this.rIndex = rIndex;
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return uploadIndexBranchingLayer;
	}

	@Override
	protected ExternalUploadIndexBase<ElementReviewCommit> createExternalUploadIndex(IStore baseStore) {
		return new ElementReviewUploadIndex(baseStore);
	}

	/**
	 * Collects everything in one pass over the nodes, then does the three writes once at the end.
	 */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// An empty batch returns early, so no status write and no log entry are produced for it.
		if (commitTreeNodes.isEmpty()) {
			return;
		}
		String user = null;
		// A path uploaded by several nodes yields one pair per node, each carrying that upload's
		// user and timestamp.
		PairList<String, ElementReviewStatus> reviewStatusValues = new PairList<String, ElementReviewStatus>();
		// The set keeps each path only once for the log: two uploads for the same path give two
		// status pairs but a count of one.
		Set<String> uniformPaths = new HashSet<>();
		// Each upload appends a fragment, for example a REWORK upload for a file yields "Code
		// Review: Foo.java set to 'In rework'".
		String message = "Code Review:";
		for (ICommitTreeNode node : commitTreeNodes) {
			ElementReviewCommit commitInfo = getExternalUploadIndex(node).getCommitInfo();
			// Only the first node's user is used for the log entry; users of later uploads appear
			// only in their own status values.
			if (user == null) {
				// just get a user from the first upload.
				user = commitInfo.getUser();
			}
			uniformPaths.add(commitInfo.getUniformPath());
			reviewStatusValues.add(commitInfo.getUniformPath(), new ElementReviewStatus(commitInfo.getReviewStatus(),
					commitInfo.getUser(), commitInfo.getTimestamp()));
			message += " " + UniformPathUtils.getElementName(commitInfo.getUniformPath()) + " set to '"
					+ commitInfo.getReviewStatus().getReadableName() + "'";
		}
		// All collected statuses are written in a single call after the loop.
		reviewStatusIndex.setValues(reviewStatusValues);
		// The log entry gets the built message, the first user and the number of distinct reviewed
		// paths.
		writeRepositoryLogEntry(currentCommit, "code-review", message, user, 0, uniformPaths.size(), 0);
		// One file entry per distinct path; the empty list is the second collection argument.
		writeRepositoryLogFileEntries(currentCommit, uniformPaths, Collections.emptyList());
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return rIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return ElementReviewChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.CODE_REVIEW;
	}
}

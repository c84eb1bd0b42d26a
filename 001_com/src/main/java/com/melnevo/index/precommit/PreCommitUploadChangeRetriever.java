package com.melnevo.index.precommit;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Retrieves pre-commit uploads and adds them to the commit tree.
 */
@ASolmeRioProcessor
public class PreCommitUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

    /** The prefix used for the revision string of pre-commit uploads. */
    /* package */ static final String REVISION_PREFIX = "Pre-Commit Upload: ";

    /**
     * This identifier must match the corresponding identifier in
     * PreCommitUploadPersister
     */
    public static final String REPOSITORY_IDENTIFIER = "precommit";

    /** The storage repository in which external uploads are stored. */
    @ASolmeRioFieldParameter(parameter = "pre-commit-staging", attribute = "branching-layer")
    public IBranchingLayer preCommitUploadBranchingLayer;

    /**
     * The ICommitTree Index that is being filled by this processor. It is used
     * to store the tree structure over the UploadInfos in this repository.
     */
    @ASolmeRioFieldParameter(parameter = "precommit-commit-tree", attribute = "rw-index")
    public CommitTreeIndex commitTreeIndex;

    /* package */
    static String toRevisionString(CommitDescriptor commit) {
        // The revision string carries only the prefix and the UI-formatted timestamp, so two
        // uploads whose timestamps format the same get the same revision string.
        return REVISION_PREFIX
                + DateUtils.getUiFormattedDateString(commit.getTimestamp());
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isCodeUpload() {
        // Pre-commit uploads always count as code uploads, never as other external data.
        return true;

    }

    /** {@inheritDoc} */
    @Override
    protected String getRepositoryIdentifier() {
        // The persister returns the same identifier as a literal, so the two must be changed
        // together.
        return REPOSITORY_IDENTIFIER;
    }

    /** {@inheritDoc} */
    @Override
    protected CommitTreeIndex getCommitTreeIndex() {
        return commitTreeIndex;
    }

    /** {@inheritDoc} */
    @Override
    protected IBranchingLayer getUploadBranchingLayer() {
        return preCommitUploadBranchingLayer;
    }

	/** {@inheritDoc} */
	@Override
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
						   List<CommitTreeRevision> parentRevisions) throws StorageException {

		// The store is opened as it was at the commit's timestamp on its branch, so the commit
		// info read from it belongs to this very upload and not to a later one on the same branch.
		IStore storeForCommit = preCommitUploadBranchingLayer.openStore(
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		PreCommitUploadStagingIndex preCommitUploadStagingIndex = new PreCommitUploadStagingIndex(storeForCommit);
		PreCommitUploadCommit commitInfo = preCommitUploadStagingIndex.getCommitInfo();
		// Every scheduled pre-commit commit must have staged commit info; a missing entry is
		// treated as an internal error, not skipped.
		CCSMAssert.isNotNull(commitInfo, "commitInfo for " + commit + " was unexpectedly null");
		// The node is linked to the commit the upload was based on, and the failure callback
		// aborts the insertion instead of tolerating it.
		commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions,
				CCSMAssert::fail, commitInfo.getParentCommit());
	}

}

package com.melnevo.index.precommit;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index that stores all newly uploaded files as well as a reference to the revision on which the upload is based.
 */
@Index(name = PreCommitUploadStagingIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK})
public class PreCommitUploadStagingIndex extends CommitAssociatedExternalUploadIndexBase<PreCommitUploadCommit> {

	/** Name of the index. */
	public static final String INDEX_NAME = "pre-commit-staging";

	/** Constructor */
	public PreCommitUploadStagingIndex(IStore store) {
		// The index is branched, compressed and has no rollback, as set by the @Index options.
		super(store);
	}

}

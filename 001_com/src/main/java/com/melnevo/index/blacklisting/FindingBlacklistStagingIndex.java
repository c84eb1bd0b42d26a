package com.melnevo.index.blacklisting;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The blacklist uploads that have not yet been processed are uploaded into this index.
 */
@org.solmerio.engine.persistence.index.Index(name = FindingBlacklistStagingIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.BACKUP, EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.MOUNTABLE })
public class FindingBlacklistStagingIndex extends CommitAssociatedExternalUploadIndexBase<FindingBlacklistCommit>
		implements IMountableStorageIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "finding-blacklist-staging";

	/** Constructor. */
	public FindingBlacklistStagingIndex(IStore store) {
		// Entries stay here until the change persister has copied them into the blacklist indexes.
		super(store);
	}

	/** Obtains a lock on the underlying store. */
	public Lock obtainStoreLock(String suffix) {
		// Callers use this lock to serialize writes to the staging store under the given suffix.
		return store.obtainLock(suffix);
	}
}

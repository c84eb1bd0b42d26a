package com.melnevo.index.testimpact;

import java.util.Optional;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index contains a log of testwise coverage changes for each commit showing which tests were newly tested or untested */
@Index(name = TestwiseCoverageChangeIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED})
public class TestwiseCoverageChangeIndex extends CommitAssociationIndexBase<TestChangeEntry> implements
		IProjectIndex {

	public static final String INDEX_NAME = "testwise-coverage-changes";

	public TestwiseCoverageChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the existing entry for the given commit or a new empty entry if no entry exists. */
	public TestChangeEntry getExistingOrEmptyEntry(CommitDescriptor commit) throws StorageException {
		// A missing entry yields a fresh empty entry bound to the commit. That entry is only
		// returned here, not stored, so it has to be saved explicitly.
		return Optional.ofNullable(getEntry(commit)).orElseGet(() -> new TestChangeEntry(commit));
	}

}

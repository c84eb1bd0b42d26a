/*
 * Declares a project index named finding-churn-count that holds FindingChurnCount values, with all
 * storage behaviour inherited from the commit-association base class working over the given store.
 */
package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnCount;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the {@link FindingChurnCount} for all code elements.
 */
@Index(name = FindingChurnCountIndex.INDEX_NAME)
public class FindingChurnCountIndex extends CommitAssociationIndexBase<FindingChurnCount> implements IProjectIndex {
	/** Name of the index. */
	public static final String INDEX_NAME = "finding-churn-count";

	/** Constructor */
	public FindingChurnCountIndex(IStore store) {
		// Hands the store to the base class, which performs every read and write for this index.
		super(store);
	}
}

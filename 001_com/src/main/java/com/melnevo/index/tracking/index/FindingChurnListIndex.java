/*
 * Declares a project index named finding-churn-list that holds FindingChurnList values, stored
 * with the compressed option. It adds no logic of its own and relies on the commit-association
 * base class for storage.
 */
package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnList;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the {@link FindingChurnList} for all code elements.
 */
@Index(name = FindingChurnListIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class FindingChurnListIndex extends CommitAssociationIndexBase<FindingChurnList> implements IProjectIndex {
	/** Name of the index. */
	public static final String INDEX_NAME = "finding-churn-list";

	/** Constructor */
	public FindingChurnListIndex(IStore store) {
		// Only passes the store on, since the base class owns all access to it.
		super(store);
	}
}

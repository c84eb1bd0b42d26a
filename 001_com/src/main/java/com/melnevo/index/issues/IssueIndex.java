/*
 * Declares the index of issues, stored compressed and without rollback under the name "issues";
 * issue tracker synchronizers write issues into it and read and set its last change timestamp to
 * resume scanning.
 */
package com.melnevo.index.issues;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index which stores all issues.
 */
@Index(name = IssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class IssueIndex extends ChangeTrackingValueIndexBase<MelnevoIssue> implements IProjectIndex {

	/** Name of the {@link IssueIndex}. */
	public static final String INDEX_NAME = "issues";

	/** Constructor. */
	public IssueIndex(IStore store) {
		// All storage behaviour comes from the base class over the given store; this class adds no
		// state of its own.
		super(store);
	}
}

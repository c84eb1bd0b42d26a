package com.melnevo.index.check;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index to store the identifiers of the files whose check results are invalidated
 */
@Index(name = CheckResultInvalidationIndex.NAME, options = { EStorageOption.BRANCHED })
public class CheckResultInvalidationIndex extends LongIndex implements IProjectIndex {

	/** Name of the index */
	public static final String NAME = "check-result-invalidation";

	/**
	 * Constructor
	 */
	public CheckResultInvalidationIndex(IStore store) {
		// The BRANCHED option on this index keeps its long values per branch. All storage behavior
		// comes from LongIndex.
		super(store);
	}
}

package com.melnevo.index.code_ownership;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index that tracks for a given file which authors changed it, and when it
 * was last changed. This index takes into account different authors committing
 * changes and merging commits.
 */
@Index(name = CodeOwnershipIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class CodeOwnershipIndex extends SerializationBasedValueIndexBase<CodeOwnershipData> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "code-ownership";

	/** Constructor */
	public CodeOwnershipIndex(IStore store) {
		// Values are stored per uniform path, serialized, with branching and compression set by
		// the annotation.
		super(store);
	}
}

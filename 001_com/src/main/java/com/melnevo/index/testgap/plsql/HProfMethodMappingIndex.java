package com.melnevo.index.testgap.plsql;

import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index for storing the mapping from fully qualified plsql method names to
 * their {@link SourceLocation}.
 */
@Index(name = HProfMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class HProfMethodMappingIndex extends SerializationBasedValueIndexBase<SourceLocation> implements IProjectIndex {

	/** The instance label of the index in the store. */
	public static final String INDEX_NAME = "hprof-method-mapping";

	/** Creates and registers this index. */
	public HProfMethodMappingIndex(IStore store) {
		// Entries are keyed by the package path and procedure name built in
		// HProfMethodMappingSynchronizer, and the index is branched, so each branch holds its own
		// mapping.
		super(store);
	}

}

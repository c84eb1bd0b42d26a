package com.melnevo.index.architecture;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This index contains records for all architecture definitions. Each architecture definition is a key, the value is the
 * modification date. It is simple and only used to keep track of what architectures there are.
 */
@Index(name = ArchitectureReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ArchitectureReferenceIndex extends LongIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "architecture-references";

	/** Constructor. */
	public ArchitectureReferenceIndex(IStore store) {
		// The key is the architecture path and the value is the commit timestamp set by the
		// synchronizers. BRANCHED keeps these entries per branch.
		super(store);
	}
}

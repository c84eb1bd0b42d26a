/*
 * Declares a project index named simulink-derived-coverage that holds DerivedTestCoverageInfo
 * values, stored branched and compressed, with reading and writing inherited from the
 * serialization-based base index.
 */
package com.melnevo.index.simulink.tracing;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index storing derived test coverage information for Simulink models. */
@Index(name = DerivedTestCoverageIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class DerivedTestCoverageIndex extends SerializationBasedValueIndexBase<DerivedTestCoverageInfo>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "simulink-derived-coverage";

	/** Constructor. */
	public DerivedTestCoverageIndex(IStore store) {
		// The store goes straight to the base index, which handles all persistence; this class
		// keeps no state of its own.
		super(store);
	}

}

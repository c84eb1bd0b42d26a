/*
 * Declares a project index, stored compressed and branched, whose keys are literal texts and whose
 * values count occurrences per file uniform path. RedundantLiteralIndexUpdater fills it through
 * setOrMergeValues; the base class serializes the values.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Maps file names to maps of literal strings to their occurrence count
 */
@Index(name = RedundantLiteralIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class RedundantLiteralIndex extends SerializationBasedValueIndexBase<CounterSet<String>>
		implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "redundantliterals";

	/** Constructor. */
	public RedundantLiteralIndex(IStore store) {
		// All storage access is inherited, so the store only needs to be handed to the base class.
		super(store);
	}
}

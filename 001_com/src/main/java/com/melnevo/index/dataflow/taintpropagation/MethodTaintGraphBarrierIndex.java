package com.melnevo.index.dataflow.taintpropagation;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index storing the timestamp of the most recent modification of the method taint graphs.
 */
@Index(name = MethodTaintGraphBarrierIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class MethodTaintGraphBarrierIndex extends IndexBase implements IProjectIndex {

	/** The key under which the timestamp of the most recent modification is stored. */
	public static final String MODIFICATION_STORAGE_KEY = "mostRecentModification";

	public static final String INDEX_NAME = "method-taint-graph-barrier";

	public MethodTaintGraphBarrierIndex(IStore store) {
		super(store);
	}

	/**
	 * Mark this index as modified in the given commit by storing the commit's timestamp.
	 */
	public void modifyIndex(CommitDescriptor commit) throws StorageException {
		// Overwrites the single stored value, so only the timestamp of the latest call is kept and
		// the key never holds more than one value.
		store.putWithString(MODIFICATION_STORAGE_KEY, ByteArrayUtils.longToByteArray(commit.getTimestamp()));
	}
}

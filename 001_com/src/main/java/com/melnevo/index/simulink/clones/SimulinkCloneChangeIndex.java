package com.melnevo.index.simulink.clones;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Index which stores a timestamp for every uniform path when it last got new inbout clone fragments. */
@Index(name = SimulinkCloneChangeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class SimulinkCloneChangeIndex extends IndexBase implements
		IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "simulink-clone-change";

	/** Constructor. */
	public SimulinkCloneChangeIndex(IStore store) {
		super(store);
	}

	/** Removes all data of passed uniformPaths. */
	public void removeUniformPaths(List<String> deletedUniformPaths) throws StorageException {
		// Keys are uniform paths.
		store.removeWithStrings(deletedUniformPaths);

	}

	/** Updates timestamp. Passed uniform paths are updated to new timestamp. */
	public void updateTimestamps(List<String> uniformPathsToUpdate, long timestamp)
			throws StorageException {
		// All paths in one call share the same encoded timestamp value.
		byte[] value = ByteArrayUtils.longToByteArray(timestamp);
		PairList<String, byte[]> keysValues = new PairList<>();
		uniformPathsToUpdate.forEach(key -> keysValues.add(key, value));
		store.putWithStrings(keysValues);
	}

}

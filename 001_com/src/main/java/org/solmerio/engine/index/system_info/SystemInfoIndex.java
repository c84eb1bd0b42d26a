package org.solmerio.engine.index.system_info;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index of the system information fragments of the nodes, by node and fragment. */
@Index(name = SystemInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class SystemInfoIndex extends SerializationBasedValueIndexBase<SystemInfoFragmentBase> implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "system-info";

	/** Constructor. */
	public SystemInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the fragments that are still up to date, in fragment order. */
	public List<SystemInfoFragmentBase> getAllValidFragments() throws StorageException {
		// Taken once so every fragment is judged against the same instant.
		long now = System.currentTimeMillis();
		List<SystemInfoFragmentBase> result = new ArrayList<>();
		// Keys are dropped, so the fragments of all nodes end up in one list.
		for (SystemInfoFragmentBase fragment : getAllEntries().extractSecondList()) {
			if (fragment.isValidAt(now)) {
				result.add(fragment);
			}
		}
		// List.sort is stable, so fragments with equal order, such as the default 100, keep the
		// order in which the index returned them.
		result.sort(Comparator.comparingInt(SystemInfoFragmentBase::getFragmentOrder));
		return result;
	}
}

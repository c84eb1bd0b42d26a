package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The types that the latest update of the {@link TypeIndex} added (value true) or removed (value false), keyed by type
 * name. Each update replaces the whole delta.
 */
@Index(name = TypeDeltaIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class TypeDeltaIndex extends SerializationBasedValueIndexBase<Boolean> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "type-delta";

	/** Constructor. */
	public TypeDeltaIndex(IStore store) {
		super(store);
	}

	/** Replaces the stored delta. */
	public void setDelta(Collection<String> addedTypes, Collection<String> removedTypes) throws StorageException {
		// All former entries are removed, so types from earlier updates never linger in the delta.
		removeValues(getAllKeys());
		PairList<String, Boolean> entries = new PairList<>();
		// Removed types are written before added ones.
		for (String type : removedTypes) {
			entries.add(type, false);
		}
		for (String type : addedTypes) {
			entries.add(type, true);
		}
		setValues(entries);
	}

	/** Returns the types added by the latest update. */
	public List<String> getAddedTypes() throws StorageException {
		return getTypes(true);
	}

	/** Returns the types removed by the latest update. */
	public List<String> getRemovedTypes() throws StorageException {
		return getTypes(false);
	}

	// Scans every stored entry; the result keeps the order in which the store returns them.
	private List<String> getTypes(boolean added) throws StorageException {
		List<String> result = new ArrayList<>();
		PairList<String, Boolean> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			// The stored flag is unboxed and compared with the requested one.
			if (entries.getSecond(i) == added) {
				result.add(entries.getFirst(i));
			}
		}
		return result;
	}
}

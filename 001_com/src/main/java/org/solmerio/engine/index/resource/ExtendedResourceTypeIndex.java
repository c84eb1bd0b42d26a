package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the {@link EExtendedResourceType}s of elements by uniform path. */
@Index(name = ExtendedResourceTypeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ExtendedResourceTypeIndex extends SerializationBasedValueIndexBase<EnumSet<EExtendedResourceType>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "extended-resource-types";

	/** Constructor. */
	public ExtendedResourceTypeIndex(IStore store) {
		super(store);
	}

	/** Adds the type to the types of the given elements. */
	public void addResourceType(List<String> uniformPaths, EExtendedResourceType type) throws StorageException {
		// The code relies on getValues returning one value per path, in the same order, with null
		// for paths that have no entry.
		List<EnumSet<EExtendedResourceType>> types = getValues(uniformPaths);
		PairList<String, EnumSet<EExtendedResourceType>> newTypes = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); ++i) {
			EnumSet<EExtendedResourceType> elementTypes = types.get(i);
			if (elementTypes == null) {
				// An element without stored types starts with an empty set.
				elementTypes = EnumSet.noneOf(EExtendedResourceType.class);
			}
			// A type that is already present changes nothing, because an EnumSet holds each value
			// once; the element is written back anyway.
			elementTypes.add(type);
			newTypes.add(uniformPaths.get(i), elementTypes);
		}
		setValues(newTypes);
	}

	/** Removes the types of the given elements. */
	public void removeEntries(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns for each of the elements whether it belongs to the test code. */
	public List<Boolean> isTestCode(List<String> uniformPaths) throws StorageException {
		List<Boolean> result = new ArrayList<>(uniformPaths.size());
		for (EnumSet<EExtendedResourceType> types : getValues(uniformPaths)) {
			// An element without an entry counts as not being test code.
			result.add(types != null && types.contains(EExtendedResourceType.TEST_CODE));
		}
		return result;
	}
}

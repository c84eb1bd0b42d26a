package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The dependencies of the types declared in each file, by uniform path of the file. */
@Index(name = TypeDependencyIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TypeDependencyIndex extends SerializationBasedValueIndexBase<ArrayList<TypeDependencies>>
		implements IProjectIndex, IUniformPathKeyIndex<ArrayList<TypeDependencies>> {

	/** The name of the index. */
	public static final String INDEX_NAME = "type-dependencies";

	/** Constructor. */
	public TypeDependencyIndex(IStore store) {
		// Keys are uniform paths; each value lists the dependencies of the types declared in that
		// file, stored compressed and per branch as annotated.
		super(store);
	}
}

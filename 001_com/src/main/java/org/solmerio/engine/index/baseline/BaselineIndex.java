/*
 * Keeps project baselines as serialized BaselineInfo values through the inherited value-index
 * base, registered as the "baselines" index with the COMPRESSED, NO_ROLLBACK and BACKUP storage
 * options.
 */
package org.solmerio.engine.index.baseline;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The baselines of a project, by name. */
@Index(name = BaselineIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class BaselineIndex extends SerializationBasedValueIndexBase<BaselineInfo> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "baselines";

	/** Constructor. */
	public BaselineIndex(IStore store) {
		// All reading and writing comes from the base class over the given store, since this class
		// adds no state or methods of its own.
		super(store);
	}
}

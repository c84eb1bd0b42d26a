/*
 * A global index, stored compressed under the name instance-comparison-snapshot-creation, whose
 * values are InstanceComparisonSnapshotCreation objects persisted through the serialization-based
 * value index base class; the snapshot trigger names it as its status index.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for storing the current snapshot creation.
 */
@Index(name = InstanceComparisonSnapshotCreationIndex.NAME, options = EStorageOption.COMPRESSED)
public class InstanceComparisonSnapshotCreationIndex
		extends SerializationBasedValueIndexBase<InstanceComparisonSnapshotCreation>
		implements IGlobalIndex {

	public static final String NAME = "instance-comparison-snapshot-creation";

	public InstanceComparisonSnapshotCreationIndex(IStore store) {
		super(store);
	}
}

/*
 * Stores InstanceComparisonComputation objects in one global index, saved compressed under the
 * name NAME, with the value handling inherited from a serialization-based base class.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index for holding {@link InstanceComparisonComputation}s. */
@Index(name = InstanceComparisonComputationIndex.NAME, options = {EStorageOption.COMPRESSED})
public class InstanceComparisonComputationIndex extends SerializationBasedValueIndexBase<InstanceComparisonComputation>
        implements IGlobalIndex {

    /** The name of the index. */
    public static final String NAME = "instance-comparison-computation";

    /** Creates new {@link #InstanceComparisonComputationIndex} */
    public InstanceComparisonComputationIndex(IStore store) {
        // This class adds no logic of its own; everything except the index name and storage option
        // comes from the base class, which receives the store.
        super(store);
    }
}

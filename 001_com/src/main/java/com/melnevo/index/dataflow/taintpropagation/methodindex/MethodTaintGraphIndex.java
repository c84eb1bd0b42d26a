/*
 * Concrete index that stores plain MethodTaintGraph lists per uniform path under the name
 * "method-taint-graphs", compressed and branched. All reading, writing and serialization comes
 * from the generic base.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for {@link MethodTaintGraph} instances.
 */
@Index(
        name = MethodTaintGraphIndex.INDEX_NAME,
        options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED }
)
public class MethodTaintGraphIndex extends MethodTaintGraphIndexBase<MethodTaintGraph> {

    /** The index name. */
    public static final String INDEX_NAME = "method-taint-graphs";

    /** Constructor. */
    public MethodTaintGraphIndex(IStore store) {
        // The store is passed to the base; this class keeps no state of its own.
        super(store);
    }
}

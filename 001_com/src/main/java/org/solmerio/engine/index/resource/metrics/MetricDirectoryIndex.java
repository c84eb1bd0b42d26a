package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The metric directory: the metric values (in the order of the public metric schema) of each file and directory,
 * by uniform path.
 */
public class MetricDirectoryIndex extends SerializationBasedValueIndexBase<MetricDirectoryEntry>
		implements IProjectIndex, IUniformPathKeyIndex<MetricDirectoryEntry> {

	/** Constructor. */
	public MetricDirectoryIndex(IStore store) {
		super(store);
	}
}

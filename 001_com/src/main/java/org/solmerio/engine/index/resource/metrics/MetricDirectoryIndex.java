package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The metric directory: the metric values (in the order of the public metric schema) of each file and directory,
 * by uniform path.
 */
@Index(name = MetricDirectoryIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class MetricDirectoryIndex extends SerializationBasedValueIndexBase<MetricDirectoryEntry>
		implements IProjectIndex, IUniformPathKeyIndex<MetricDirectoryEntry> {

	/** The name of the index. */
	public static final String INDEX_NAME = "metrics-dir";

	/** Constructor. */
	public MetricDirectoryIndex(IStore store) {
		// Entries written by MetricDirectoryIndexSynchronizer hold only public metrics. Their
		// positions therefore follow the public schema, not the full schema or the source list.
		super(store);
	}
}

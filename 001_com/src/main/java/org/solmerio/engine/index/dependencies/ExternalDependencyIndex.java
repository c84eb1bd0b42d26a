package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The dependencies of files reported by external analyses, by partition (upload) and uniform path. */
@Index(name = ExternalDependencyIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ExternalDependencyIndex extends PartitionedIndexBase<ExternalDependencyInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-dependencies";

	/** Constructor. */
	public ExternalDependencyIndex(IStore store) {
		super(store);
	}

	/** Stores the dependencies of the files in the partition. */
	public void setDependencyInfos(String partition, PairList<String, ExternalDependencyInfo> dependencyInfos)
			throws StorageException {
		// Values are kept per partition, so the same path may hold different infos in different
		// partitions.
		setValues(partition, dependencyInfos);
	}

	/** Returns the dependencies of the files in the partition, in their order (null for files without). */
	public List<ExternalDependencyInfo> getDependencyInfoForFiles(String partition, List<String> uniformPaths)
			throws StorageException {
		// The result is aligned with uniformPaths by index.
		return getValues(partition, uniformPaths);
	}

	/** Removes the dependencies of the files in the partition. */
	public void removeDependencyInfos(String partition, Collection<String> uniformPaths) throws StorageException {
		// Affects only the given partition. Entries of the same paths in other partitions remain.
		removeValues(partition, uniformPaths);
	}
}

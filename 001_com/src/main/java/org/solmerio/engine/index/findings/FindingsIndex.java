package org.solmerio.engine.index.findings;

import java.util.Collection;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The findings of the analyses (real-time and external) of the files of a project. */
@Index(name = FindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class FindingsIndex extends FindingsIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "findings";

	/** Constructor. */
	public FindingsIndex(IStore store) {
		// Findings are stored compressed and per branch, as declared on the class.
		super(store);
	}

	/** Removes the findings of the given partitions and paths. */
	public void removeFindings(Collection<PartitionAndPath> partitionsAndPaths) throws StorageException {
		// Removes across several partitions in one call, unlike the base method that takes a
		// single partition.
		removeValues(partitionsAndPaths);
	}
}

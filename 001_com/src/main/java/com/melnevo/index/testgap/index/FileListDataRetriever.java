/*
 * Collects test gap data for an exact list of files. fetchData loads the method infos for exactly
 * the paths in uniformPaths, loads the test infos for the same paths limited to partitions, and
 * hands both to DataRetrieverUtils.createUnassessedTestGapData. Each call queries the indexes
 * again; nothing is cached between calls.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

public class FileListDataRetriever implements ITgaDataRetriever {
	private final List<String> uniformPaths;
	private final List<String> partitions;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final CrossAnnotator crossAnnotator;

	public FileListDataRetriever(List<String> uniformPaths, List<String> partitions,
								 TgaDataRetrieverIndexes dataRetrieverIndexes,
								 CrossAnnotator crossAnnotator) {
		this.uniformPaths = uniformPaths;
		this.partitions = partitions;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.crossAnnotator = crossAnnotator;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// Only files whose path is exactly one of uniformPaths are read, not anything below them.
		List<AssociatedMethodInfo> methodInfos = dataRetrieverIndexes.getMethodInfoIndex().getAssociatedMethodInfosForExactPaths(uniformPaths);
		// DataRetrieverUtils matches these test infos to methods by path and region key. A method
		// with no match keeps UNTESTED_TIMESTAMP (-1).
		List<AssociatedMethodTimestamp> testInfos = dataRetrieverIndexes.getMethodLastTestedIndex().getTestInfosForPartitionsAndExactPaths(partitions, uniformPaths,
			dataRetrieverIndexes.getPartitionLastUpdateIndex().getPartitionToLastUpdateMap());

		// filterMethods removes trivial methods and test-code methods from methodInfos in place,
		// so this list must be modifiable.
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, testInfos, crossAnnotator, dataRetrieverIndexes.getExtendedResourceTypeIndex());
	}
}

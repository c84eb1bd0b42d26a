/*
 * Collects test gap data for everything under a single uniform path prefix. fetchData reads the
 * method infos and the partition-limited test infos for that prefix. It then merges them through
 * DataRetrieverUtils.createUnassessedTestGapData, which drops trivial methods and test-code
 * methods. Each remaining method gets its latest matching test timestamp, or UNTESTED_TIMESTAMP if
 * there is none.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

public class UniformPathDataRetriever implements ITgaDataRetriever {
	private final String uniformPath;
	private final List<String> partitions;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final CrossAnnotator crossAnnotator;

	public UniformPathDataRetriever(String uniformPath, List<String> partitions,
									TgaDataRetrieverIndexes dataRetrieverIndexes,
									CrossAnnotator crossAnnotator) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.crossAnnotator = crossAnnotator;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// This is a prefix lookup, so the result can span many files under uniformPath.
		List<AssociatedMethodInfo> methodInfos = dataRetrieverIndexes.getMethodInfoIndex().getMethodInfosForPathPrefix(uniformPath);
		// The same prefix is used here so the test infos cover the same methods as the method
		// infos.
		List<AssociatedMethodTimestamp> testInfos = dataRetrieverIndexes.getMethodLastTestedIndex()
				.getTestInfosForPartitionsAndPathPrefix(partitions, uniformPath, dataRetrieverIndexes.getPartitionLastUpdateIndex().getPartitionToLastUpdateMap());

		// filterMethods changes methodInfos in place.
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, testInfos, crossAnnotator, dataRetrieverIndexes.getExtendedResourceTypeIndex());
	}
}

/*
 * Stores line coverage data per partition and uniform path in a compressed, branched index. Raw
 * keys are read from the store in one batch, and each value is deserialized and keyed by its
 * partition and path. Removing coverage is handed to the base class's value removal.
 */
package com.melnevo.index.testcoverage;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Database index for line coverage information. */
@Index(name = LineCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class LineCoverageIndex extends CoverageIndexBase<LineCoverageInfo> {

	/** Index name. */
	public static final String INDEX_NAME = "line-coverage";

	/** Constructor. */
	public LineCoverageIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public Map<PartitionAndPath, LineCoverageInfo> getCoverageInfosRaw(List<String> rawKeys) throws StorageException {
		Map<PartitionAndPath, LineCoverageInfo> infos = new HashMap<>();
		List<byte[]> serializedData = store.getWithStrings(rawKeys);
		// The loop pairs each raw key with the store result at the same position, so it relies on
		// the returned list matching the order and length of rawKeys.
		for (int i = 0; i < rawKeys.size(); i++) {
			LineCoverageInfo info = StorageUtils.deserialize(serializedData.get(i));
			// Keys that yield no deserialized info are skipped, so they have no entry in the map
			// at all.
			if (info != null) {
				String rawKey = rawKeys.get(i);
				infos.put(convertKeyToPartitionAndPath(rawKey), info);
			}
		}
		return infos;
	}

	/** {@inheritDoc} */
	@Override
	public void removeCoverage(Collection<PartitionAndPath> partitionAndPathsWithCoverageRemoved)
			throws StorageException {
		super.removeValues(partitionAndPathsWithCoverageRemoved);
	}
}

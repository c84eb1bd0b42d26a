package com.melnevo.index.testcoverage;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Uniform Path Based index for test coverage information. */
public abstract class CoverageIndexBase<T extends Serializable> extends PartitionedIndexBase<T>
		implements IProjectIndex {

	protected CoverageIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the coverage data for one element with the given uniform path
	 * for the given partition.
	 */
	public T getCoverageInfo(String partition, String uniformPath) throws StorageException {
		// Reads a single value keyed by uniform path within one partition.
		return getValue(partition, uniformPath);
	}

	/**
	 * Retrieves the coverage data for a list of elements with the given
	 * uniform paths for the given partition.
	 */
	public List<T> getCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		return getValues(partition, uniformPaths);
	}

	public Map<String, Map<String, T>> getCoverageInfos(List<String> partitions, List<String> uniformPaths)
			throws StorageException {
		// The result is keyed by partition and then by uniform path, and the writing overload
		// below expects the same layout.
		return getValues(partitions, uniformPaths);
	}

	/**
	 * Returns all coverage infos for the given uniform path from the given
	 * {@link List} of partitions.
	 * 
	 * @param partitions
	 *            The partitions, eg. run IDs.
	 * @param uniformPath
	 *            Uniform path to retrieve the coverages for.
	 * @return All coverages for the given uniform path in the given partitions.
	 *         Empty if there are none for this path.
	 * @throws StorageException
	 *             if the fetching of the values failed
	 */
	public List<T> getAllCoverageForFile(List<String> partitions, UniformPath uniformPath) throws StorageException {
		return getValues(partitions, uniformPath);
	}
	
	/**
	* Returns all coverage infos for the given uniform path from all partitions.
	* 
	* @param uniformPath
	*            Uniform path to retrieve the coverages for.
	* @return All coverages for the given uniform path. Empty if there are none for this
	*         path.
	* @throws StorageException
	*             if the fetching of the values failed
	*/
	public List<T> getAllCoverageForFile(UniformPath uniformPath) throws StorageException {
		// Every existing partition is queried, so the cost grows with the number of partitions,
		// for example test runs.
		return getAllCoverageForFile(getPartitions(), uniformPath);
	}

	/** Adds or updates the coverage values for the given partition. */
	public void setCoverageInfos(String partition, PairList<String, T> uniformPathsAndCoverageInfos)
			throws StorageException {
		// Existing values for the same paths in this partition are overwritten; other paths in the
		// partition are kept.
		setValues(partition, uniformPathsAndCoverageInfos);
	}

	public void setCoverageInfos(Map<String, Map<String, T>> uniformPathsAndValuesWithPartition)
			throws StorageException {
		// The outer key of the map is the partition, and the inner key is the uniform path.
		setValues(uniformPathsAndValuesWithPartition);

	}

	/** Adds or updates the coverage value for the given partition. */
	public void setCoverageInfo(String partition, String uniformPath, T coverageInfo) throws StorageException {
		setValue(partition, uniformPath, coverageInfo);
	}

	/** Returns the coverage data stored under the given raw keys (partition and path), by partition and path. */
	public Map<PartitionAndPath, T> getCoverageInfosRaw(List<String> rawKeys) throws StorageException {
		List<PartitionAndPath> keys = CollectionUtils.map(rawKeys, PartitionedIndexBase::convertKeyToPartitionAndPath);
		List<T> values = getValues(keys);
		Map<PartitionAndPath, T> infos = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			if (values.get(i) != null) {
				infos.put(keys.get(i), values.get(i));
			}
		}
		return infos;
	}

	/** Removes the coverage data of the given partitions and paths. */
	public void removeCoverage(Collection<PartitionAndPath> partitionAndPaths) throws StorageException {
		removeValues(partitionAndPaths);
	}

	public void removeCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		// Only the listed paths are removed; the partition itself and its other paths remain.
		removeValues(partition, uniformPaths);
	}

}

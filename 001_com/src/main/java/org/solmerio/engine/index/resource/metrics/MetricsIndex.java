package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores metric values of files. Each metric is a partition (named by the metric's ID) that maps uniform paths to
 * values (numbers, assessments, counter sets, ...). A project may have several such indexes under different names.
 */
@Index(name = MetricsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class MetricsIndex extends PartitionedIndexBase<Serializable> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "metrics";

	/** Constructor. */
	public MetricsIndex(IStore store) {
		super(store);
	}

	/** Stores the values (by uniform path) of the metric. */
	public void setValues(PairList<String, ? extends Serializable> values, String partition) throws StorageException {
		// The values are copied into a list typed PairList<String, Serializable>, because under
		// Java generics a PairList<String, ? extends Serializable> is not one.
		PairList<String, Serializable> pathsAndValues = new PairList<>();
		for (int i = 0; i < values.size(); ++i) {
			pathsAndValues.add(values.getFirst(i), values.getSecond(i));
		}
		setValues(partition, pathsAndValues);
	}

	/** Stores the values of several metrics; the i-th list of values belongs to the i-th partition. */
	public void setValues(List<? extends PairList<String, ? extends Serializable>> valuesPerPartition,
			List<String> partitions) throws StorageException {
		// The lists pair up by position. A size mismatch fails here, before anything is written.
		CCSMAssert.isTrue(valuesPerPartition.size() == partitions.size(),
				"Need exactly one list of values per partition");
		// Each partition is written separately. If a write fails partway, the earlier partitions
		// stay written.
		for (int i = 0; i < partitions.size(); ++i) {
			setValues(valuesPerPartition.get(i), partitions.get(i));
		}
	}

	/** Stores the values of the metric for the given uniform paths. */
	public void setValuesForUniformPaths(PairList<UniformPath, ? extends Serializable> values, String partition)
			throws StorageException {
		PairList<String, Serializable> pathsAndValues = new PairList<>();
		for (int i = 0; i < values.size(); ++i) {
			pathsAndValues.add(values.getFirst(i).toString(), values.getSecond(i));
		}
		setValues(partition, pathsAndValues);
	}

	/** Returns the values of the given pairs of partition and path, in their order (null if there is none). */
	public List<Object> getValues(PairList<String, String> partitionsAndPaths) throws StorageException {
		List<Object> result = new ArrayList<>(partitionsAndPaths.size());
		for (int i = 0; i < partitionsAndPaths.size(); ++i) {
			// This is one read per pair, so p partitions and n paths cost p * n reads.
			result.add(getValue(partitionsAndPaths.getFirst(i), partitionsAndPaths.getSecond(i)));
		}
		return result;
	}

	/** Returns all pairs of one of the partitions and one of the paths. */
	public static PairList<String, String> buildPartitionAndPathList(List<String> partitions, List<String> paths) {
		// The order is partition-major. For example, ("m1", "m2") with ("a", "b") gives (m1,a),
		// (m1,b), (m2,a), (m2,b). MetricDirectoryIndexSynchronizer relies on this to split results
		// by i / n and i % n.
		PairList<String, String> result = new PairList<>();
		for (String partition : partitions) {
			for (String path : paths) {
				result.add(partition, path);
			}
		}
		return result;
	}

	/** Removes the values of the paths in the given partitions. */
	public void removeEntries(Collection<String> paths, String... partitions) throws StorageException {
		// Passing no partitions removes nothing.
		removeEntries(paths, Arrays.asList(partitions));
	}

	/** Removes the values of the paths in the given partitions. */
	public void removeEntries(Collection<String> paths, Collection<String> partitions) throws StorageException {
		for (String partition : partitions) {
			removeValues(partition, paths);
		}
	}

	/** Removes the values of the uniform paths in the given partitions. */
	public void removeEntriesForUniformPaths(Collection<UniformPath> uniformPaths, String... partitions)
			throws StorageException {
		removeEntries(CollectionUtils.map(uniformPaths, UniformPath::toString), partitions);
	}

	/** Removes the values of the paths in all partitions. */
	public void removeKeys(Collection<String> paths) throws StorageException {
		// This covers every partition present when it is called.
		removeEntries(paths, getPartitions());
	}
}

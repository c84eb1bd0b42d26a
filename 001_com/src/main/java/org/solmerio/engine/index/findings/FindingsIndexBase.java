package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class of indexes that store the findings of each file, separated into partitions (one per analysis or
 * upload). Findings are completed by the {@link FindingsSchema} when they are stored.
 */
public abstract class FindingsIndexBase extends PartitionedIndexBase<ArrayList<IndexFinding>> {

	/** Constructor. */
	protected FindingsIndexBase(IStore store) {
		super(store);
	}

	/** Returns the findings of the given paths in the partition, in path order (null for paths without findings). */
	public List<ArrayList<IndexFinding>> getFindings(String partition, List<String> uniformPaths)
			throws StorageException {
		// The result is aligned with uniformPaths by index.
		return getValues(partition, uniformPaths);
	}

	/** Returns the findings of the path in the partition or <code>null</code>. */
	public ArrayList<IndexFinding> getFindings(String partition, String uniformPath) throws StorageException {
		return getValue(partition, uniformPath);
	}

	/** Like {@link #getFindings(String, List)} for uniform paths. */
	public List<ArrayList<IndexFinding>> getFindingsForUniformPath(String partition, List<UniformPath> uniformPaths)
			throws StorageException {
		return getFindings(partition, CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	/** Replaces the findings of the given paths in the partition. */
	public void setFindings(String partition, PairList<String, ArrayList<IndexFinding>> findingsByPath,
			FindingsSchema schema) throws StorageException {
		// The schema fills in assessments in place, before storing. The caller's finding objects
		// are changed too.
		applySchema(findingsByPath.extractSecondList(), schema);
		setValues(partition, findingsByPath);
	}

	/** Replaces the findings of one path in the partition. */
	public void setFindings(String partition, String uniformPath, ArrayList<IndexFinding> findings,
			FindingsSchema schema) throws StorageException {
		PairList<String, ArrayList<IndexFinding>> findingsByPath = new PairList<>();
		findingsByPath.add(uniformPath, findings);
		// Goes through the batch method so the schema is applied the same way.
		setFindings(partition, findingsByPath, schema);
	}

	/** Replaces the findings given by partition and path. */
	public void setFindings(Map<String, Map<String, ArrayList<IndexFinding>>> findingsByPartitionAndPath,
			FindingsSchema schema) throws StorageException {
		// Every partition's findings are completed before anything is written.
		for (Map<String, ArrayList<IndexFinding>> findingsByPath : findingsByPartitionAndPath.values()) {
			applySchema(findingsByPath.values(), schema);
		}
		// Only the outer map is copied. The inner maps are passed on as given.
		setValues(new HashMap<>(findingsByPartitionAndPath));
	}

	/** Removes the findings of the given paths in the partition. */
	public void removeFindings(String partition, Collection<String> uniformPaths) throws StorageException {
		removeValues(partition, uniformPaths);
	}

	/** Removes the findings of the given partitions. */
	public void removeFindings(List<String> partitions) throws StorageException {
		// Keys of all partitions are collected first, then removed in a single call.
		List<byte[]> keys = new ArrayList<>();
		for (String partition : partitions) {
			store.scanKeys(makePartitionKeyPrefix(partition), (key, value) -> {
				// The callback may add keys concurrently, so each add is locked.
				synchronized (keys) {
					keys.add(key);
				}
			});
		}
		store.remove(keys);
	}

	private static void applySchema(Collection<? extends Collection<IndexFinding>> findingLists, FindingsSchema schema) {
		for (Collection<IndexFinding> findings : findingLists) {
			// Null lists are skipped, so a path may be mapped to null.
			if (findings != null) {
				findings.forEach(schema::applyTo);
			}
		}
	}
}

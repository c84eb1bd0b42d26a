package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The index to store external analysis results.
 */
@Index(name = ExternalAnalysisResultIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class ExternalAnalysisResultIndex
		extends CommitAssociatedExternalUploadIndexBase<ExternalAnalysisCommitInfo> {

	/** The id of this index. */
	public static final String INDEX_NAME = "external-analysis-results";

	/** The separator between the partition and the path in a key. */
	public static final String PARTITION_SEPARATOR = "##";

	/** Constructor. */
	public ExternalAnalysisResultIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the {@link ExternalAnalysisResults}s for the given paths.
	 */
	public List<ExternalAnalysisResults> getAnalysisResults(String partition, List<String> paths)
			throws StorageException {
		// Keys are built in the order of the given paths, so the returned results line up index by
		// index with the paths list.
		List<String> keys = new ArrayList<>();
		for (String path : paths) {
			// Each key is the partition, the separator and the path, e.g. partition "p" and path
			// "a/b.java" give "p##a/b.java".
			keys.add(makePathKey(partition, path));
		}
		return CollectionUtils.mapWithException(store.getWithStrings(keys),
				value -> StorageUtils.deserialize(value));
	}

	/**
	 * Sets the given {@link ExternalAnalysisResults}s, overwriting existing entries.
	 */
	public void setAnalysisResults(String partition, PairList<String, ExternalAnalysisResults> pathToResultValues)
			throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < pathToResultValues.size(); i++) {
			// Every entry is written under its partition-prefixed key, so an existing result for
			// the same partition and path is replaced.
			keysValues.add(makePathKey(partition, pathToResultValues.getFirst(i)),
					StorageUtils.serialize(pathToResultValues.getSecond(i)));
		}
		store.putWithStrings(keysValues);
	}

	/**
	 * Returns a list of all paths that this index has entries for in the given partition. The list is synchronized
	 * as the key scan may fill it from multiple threads.
	 */
	public List<String> getAllElementPaths(String partition) throws StorageException {
		List<String> paths = Collections.synchronizedList(new ArrayList<>());

		// With an empty path the key is only "partition##", which serves as the prefix shared by
		// every path of that partition.
		String prefix = makePathKey(partition, "");
		// The prefix is stripped from each scanned key, so callers get back the plain paths they
		// stored.
		store.scanKeys(StringUtils.stringToBytes(prefix),
				(key, value) -> paths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix)));

		return paths;
	}

	/** Removes the {@link ExternalAnalysisResults}s for the given element paths. */
	public void removeElementResults(String partition, List<String> pathsToDelete) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String path : pathsToDelete) {
			keys.add(makePathKey(partition, path));
		}
		store.removeWithStrings(keys);
	}

	/** Removes all results for a partition */
	public void removePartition(String partition) throws StorageException {
		// Prefix removal relies on the same "partition##" form as the scan, so it removes exactly
		// the keys that getAllElementPaths would list.
		store.removeByPrefix(makePathKey(partition, ""));
	}

	/** Creates the path key based on the partition. */
	public static String makePathKey(String partition, String path) {
		// The separator keeps a partition from matching another one that begins with its name; "p"
		// gives prefix "p##", which "p2##x" does not start with.
		return partition + PARTITION_SEPARATOR + path;
	}
}

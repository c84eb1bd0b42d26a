/*
 * Records, for each branch, path and commit timestamp, whether an architecture upload added or
 * deleted that path. Keys have the form "branch#-#path#-#timestamp". createKey builds them and
 * splitKey parses them back. Branch-prefix scans let getAllEntriesForBranch and
 * removeAllEntriesBeforeOrAt read a single branch, while rollbackTo scans every key.
 * performRollback calls rollbackTo once for each branch in its map.
 */
package com.melnevo.index.architecture.external;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * This index stores the upload type (add or delete) of uploaded architectures per path and commit.
 */
@Index(name = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class ArchitectureUploadAnalysisStateIndex extends SerializationBasedValueIndexBase<ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> implements IProjectIndex, IRollbackableIndex {

	// Branch names and paths must not contain this delimiter, since splitKey expects exactly three
	// parts in the order branch, path, timestamp.
	private static final String KEY_DELIMITER = "#-#";
	public static final String INDEX_NAME = "architecture-upload-state";

	/**
	 * Creates a new index backed up by the given store.
	 */
	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		super(store);
	}

	@ExportToTypeScript
	public enum EArchitectureUploadType {
		ADD, DELETE
	}

	/**
	 * Sets a type for a specific path and commit identified by the key.
	 */
	public void setValue(String path, CommitDescriptor commitDescriptor, EArchitectureUploadType uploadType) throws StorageException {
		super.setValue(createKey(path, commitDescriptor), uploadType);
	}

	/**
	 * Splits a key into the components generating it.
	 */
	public static Pair<String, CommitDescriptor> splitKey(String keyWithTimestamp) {
		String[] splitKey = keyWithTimestamp.split(KEY_DELIMITER);
		// Part 0 is the branch, part 1 the path and part 2 the timestamp. For example,
		// "main#-#arch/a.architecture#-#1500" gives the path "arch/a.architecture" and a
		// descriptor for branch "main" at 1500. A non-numeric third part makes Long.parseLong
		// throw.
		return new Pair<>(splitKey[1], new CommitDescriptor(splitKey[0], Long.parseLong(splitKey[2])));
	}

	private static String createKey(String path, CommitDescriptor commitDescriptor) {
		return commitDescriptor.getBranchName() + KEY_DELIMITER + path + KEY_DELIMITER + commitDescriptor
				.getTimestamp();
	}

	public PairList<String, EArchitectureUploadType> getAllEntriesForBranch(String branch) throws StorageException {
		// The trailing delimiter keeps branch "dev" from also matching keys of a branch such as
		// "dev2".
		return getEntriesStartingWith(branch + KEY_DELIMITER);
	}

	/**
	 * Remove all entries before or at the provided timestamp.
	 */
	public void removeAllEntriesBeforeOrAt(CommitDescriptor revision) throws StorageException {
		List<String> keysToRemove = new ArrayList<>();
		for (Pair<String, EArchitectureUploadType> entry : getEntriesStartingWith(
				revision.getBranchName() + KEY_DELIMITER)) {
			Pair<String, CommitDescriptor> key = splitKey(entry.getFirst());
			long timestamp = key.getSecond().getTimestamp();
			// The comparison is inclusive, so an entry at exactly the revision's timestamp is
			// removed as well.
			if (timestamp <= revision.getTimestamp()) {
				keysToRemove.add(entry.getFirst());
			}
		}
		// Keys are collected first and removed in one call after the scan has finished.
		removeValues(keysToRemove);
	}

	public void rollbackTo(String branch, long timestamp) throws StorageException {
		List<String> keys = getAllKeys();
		List<String> keysToBeRemoved = new ArrayList<>();

		for (String key : keys) {
			CommitDescriptor checkpoint = splitKey(key).getSecond();
			// Only entries strictly newer than the target timestamp on the same branch are
			// dropped. An entry at exactly the timestamp, and entries on any other branch, are
			// kept.
			if (checkpoint.getTimestamp() > timestamp && checkpoint.getBranchName().equals(branch)) {
				keysToBeRemoved.add(key);
			}
		}

		removeValues(keysToBeRemoved);
	}

	@Override
	public void performRollback(Map<String, Long> map) throws StorageException {
		for (Map.Entry<String, Long> rollback : map.entrySet()) {
			rollbackTo(rollback.getKey(), rollback.getValue());
		}
	}
}

package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores for every finding identification criterion value the ids of
 * the findings matching it.
 */
@Index(name = FindingIdentificationIndex.INDEX_NAME, options = {EStorageOption.COMMIT_ISOLATED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK, EStorageOption.MOUNTABLE})
public class FindingIdentificationIndex extends IndexBase implements IProjectIndex, IMountableStorageIndex {
	/** Name of the index. */
	public static final String INDEX_NAME = "finding-identification";

	/** Lock name, that is exclusively used for the merge characteristics method */
	private static final String MERGE_CHARACTERISTICS_LOCK = "mergeCharacteristicsLock";

	/** Constructor */
	public FindingIdentificationIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the ids of the individual index findings that match the given
	 * criterion and criterion value.
	 */
	public List<List<String>> getFindingIdsForCriterionValues(List<byte[]> criterionAndValuesKeys)
			throws StorageException {
		// The store returns one result per key in the same order, so position i of the returned
		// list always belongs to key i; a missing key yields null.
		List<byte[]> results = store.get(criterionAndValuesKeys);
		List<List<String>> ids = new ArrayList<>();

		for (byte[] result : results) {
			// An absent key maps to an empty id list rather than null, so callers can index
			// results positionally without null checks.
			if (result == null) {
				ids.add(CollectionUtils.emptyList());
				continue;
			}
			Set<ByteArrayWrapper> idSet = deserializeFindingIds(result);
			// Ids are returned as hex strings of their 16 raw bytes, so each string has 32
			// characters; order follows the hash set and is not stable.
			ids.add(CollectionUtils.map(idSet, (id) -> StringUtils.encodeAsHex(id.getBytes())));
		}

		return ids;
	}

	/**
	 * Inserts all characteristics into the index. The existing keys and values
	 * will not be replaced or deleted. Only the passed characteristics are added.
	 */
	public void mergeCharacteristics(SetMap<ByteArrayWrapper, ByteArrayWrapper> keyAndFindingIds)
			throws StorageException {
		// The named lock serialises the read-merge-write below; without it two concurrent merges
		// could both read the same old value and one write would drop the other's ids.
		Lock lock = this.store.obtainLock(MERGE_CHARACTERISTICS_LOCK);
		lock.lock();
		try {
			ArrayList<ByteArrayWrapper> keys = new ArrayList<>(keyAndFindingIds.getKeys());
			List<byte[]> oldResults = store.get(CollectionUtils.map(keys, ByteArrayWrapper::getBytes));
			SetMap<ByteArrayWrapper, ByteArrayWrapper> newResults = new SetMap<>();
			for (int i = 0; i < keys.size(); i++) {
				ByteArrayWrapper key = keys.get(i);
				byte[] oldResult = oldResults.get(i);
				if (oldResult != null) {
					Set<ByteArrayWrapper> ids = deserializeFindingIds(oldResult);
					// addAll returns false when every new id was already stored, in which case the
					// key is not rewritten at all, avoiding a needless put.
					if (ids.addAll(keyAndFindingIds.getCollection(key))) {
						newResults.addAll(key, ids);
					}
				} else {
					// No stored value exists, so the passed ids are written as they are.
					newResults.addAll(key, keyAndFindingIds.getCollection(key));
				}
			}
			PairList<byte[], byte[]> serializedNewResults = new PairList<>();
			for (Map.Entry<ByteArrayWrapper, Set<ByteArrayWrapper>> entry : newResults) {
				serializedNewResults.add(entry.getKey().getBytes(), serializeFindingIds(entry.getValue()));
			}
			// Only keys whose id set grew are written; keys absent from the argument are never
			// touched, so this never removes ids.
			store.put(serializedNewResults);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Serialize ids to plain byte array, in fixed order.
	 */
	private static byte[] serializeFindingIds(Set<ByteArrayWrapper> ids) throws StorageException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			// Sorting makes the byte output identical for equal sets regardless of hash order, so
			// the same content always serialises to the same bytes.
			for (ByteArrayWrapper id : CollectionUtils.sort(ids)) {
				// Ids are concatenated without separators or a count, which relies on every id
				// being exactly 16 bytes as the reader assumes.
				output.write(id.getBytes());
			}
		} catch (IOException e) {
			throw new StorageException("Error serializing finding ids: " + e.getMessage(), e);
		}
		return output.toByteArray();
	}

	/**
	 * Deserializes byte array into wrapped 16-byte finding ids.
	 */
	private static Set<ByteArrayWrapper> deserializeFindingIds(byte[] bytes) {
		if (bytes == null) {
			return CollectionUtils.emptySet();
		}
		HashSet<ByteArrayWrapper> result = new HashSet<>();
		// The value is read in fixed 16-byte steps; a length that is not a multiple of 16 makes
		// the last arraycopy throw. An empty array gives an empty set.
		for (int i = 0; i < bytes.length; i += 16) {
			byte[] id = new byte[16];
			System.arraycopy(bytes, i, id, 0, 16);
			result.add(new ByteArrayWrapper(id));
		}
		return result;
	}

	/**
	 * Creates the key for the given criterion and criterion value.
	 */
	public static byte[] createKey(EFindingIdentificationCriterion criterion, String criterionValue) {
		// The key is the criterion's prefix followed by the 16-byte MD5 of the value, so values of
		// any length give fixed-size keys, and distinct criteria stay apart through their
		// prefixes.
		return ByteArrayUtils.concat(criterion.getKeyPrefix(),
				Digester.createBinaryMD5Digest(StringUtils.stringToBytes(criterionValue)));
	}

	/** Creates a lock within the identification index's storage. */
	public Lock obtainStoreLock(String suffix) {
		// The suffix is used directly as the lock name, so passing the merge lock's name would
		// contend with mergeCharacteristics.
		return this.store.obtainLock(suffix);
	}
}

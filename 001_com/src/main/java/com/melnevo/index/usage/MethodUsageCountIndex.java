package com.melnevo.index.usage;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores how often each method was used (e.g. executed in production), keyed by the index key of
 * its {@link MethodLocation}. Methods without usage have no entry.
 */
@Index(name = MethodUsageCountIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodUsageCountIndex extends LongIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "method-usage-count";

	/** Constructor. */
	public MethodUsageCountIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds the given deltas to the usage counts of the methods. Deltas of the same method are
	 * summed; methods whose count drops to zero or below lose their entry.
	 */
	public void addUsageCountDeltas(PairList<MethodLocation, Long> locationsAndDeltas) throws StorageException {
		Map<String, Long> deltaByKey = new LinkedHashMap<>();
		// Deltas for the same index key are summed first, so each key is read and written once: +3
		// and -1 give +2.
		locationsAndDeltas.forEach((location, delta) -> deltaByKey.merge(location.toIndexKey(), delta, Long::sum));
		addToCounts(deltaByKey);
	}

	/**
	 * Moves the usage counts of methods whose location changed: the count stored for each old
	 * location key is moved to the new location key (and added to a count already stored there).
	 * Counts of locations mapped to null are removed, as their methods no longer exist.
	 */
	public void applyMethodLocationChanges(Map<String, String> oldToNewMethodLocations) throws StorageException {
		List<String> oldKeys = new ArrayList<>(oldToNewMethodLocations.keySet());
		// Counts are matched to keys by position below; a null count means the key has no entry.
		List<Long> oldCounts = getValues(oldKeys);
		// all old counts are read and removed before any is moved, so moves between the given
		// locations do not interfere
		removeValues(oldKeys);

		Map<String, Long> movedCountByKey = new LinkedHashMap<>();
		for (int i = 0; i < oldKeys.size(); i++) {
			String newKey = oldToNewMethodLocations.get(oldKeys.get(i));
			Long count = oldCounts.get(i);
			// Skips removed methods (null new key) and old locations that had no count.
			if (newKey != null && count != null) {
				// Several old locations moving to one new key add up, e.g. 4 and 6 give 10.
				movedCountByKey.merge(newKey, count, Long::sum);
			}
		}
		addToCounts(movedCountByKey);
	}

	/** Adds the given amounts to the stored counts, removing counts that are no longer positive. */
	private void addToCounts(Map<String, Long> amountByKey) throws StorageException {
		// An empty map makes no storage calls.
		if (amountByKey.isEmpty()) {
			return;
		}
		List<String> keys = new ArrayList<>(amountByKey.keySet());
		List<Long> storedCounts = getValues(keys);
		PairList<String, Long> newCounts = new PairList<>();
		List<String> keysToRemove = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			long count = amountByKey.get(keys.get(i));
			if (storedCounts.get(i) != null) {
				count += storedCounts.get(i);
			}
			// Zero and negative totals remove the entry, so this class never stores a count below
			// 1: stored 2 plus delta -5 removes the key.
			if (count > 0) {
				newCounts.add(keys.get(i), count);
			} else {
				keysToRemove.add(keys.get(i));
			}
		}
		setValues(newCounts);
		removeValues(keysToRemove);
	}
}

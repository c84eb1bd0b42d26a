package com.melnevo.index.merge_request;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A cache for merge bases. Maps from a {@code "mergeParentInfoKey"} to merge base information.
 */
@Index(name = MergeBaseCacheIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class MergeBaseCacheIndex extends IndexBase implements IProjectIndex {

	/** Name of the index */
	public static final String NAME = "merge-base-cache";

	/** Entries are deleted if they are older than this duration */
	static final Duration ENTRY_DEPRECATION_TIMESPAN = Duration.ofMinutes(20);

	/** Constructor */
	public MergeBaseCacheIndex(IStore store) {
		super(store);
	}

	/** Get the value for the given merge reference. */
	public Optional<MergeBaseInfo> getValue(String mergeParentInfoKey) throws StorageException {
		Preconditions.checkNotNull(mergeParentInfoKey);
		// A missing key yields an empty Optional; expired entries are removed only when something
		// is inserted, so they can still be read until then.
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(mergeParentInfoKey)));
	}

	/**
	 * Stores the given info under a key computed from the given commits and returns that key.
	 */
	public String insertMergeParentInfoFor(MergeBaseInfo parentInfo, CommitDescriptor source, CommitDescriptor target)
			throws StorageException {
		Preconditions.checkNotNull(parentInfo, "Trying to insert a null value");
		Preconditions.checkNotNull(parentInfo.getMergeBase(),
				"Trying to insert a MergeParentInfo without successfully computed merge base");

		// Expired entries are pruned on every write, which keeps the cache bounded without a
		// separate cleanup job.
		cleanupOldEntries();

		// The timestamp prefix makes keys sort by insertion time, which cleanupOldEntries depends
		// on. Two inserts in the same millisecond for the same commit pair share a key, and the
		// later one overwrites the earlier.
		String key = makeKey(Instant.now().toEpochMilli(),
				String.valueOf(Objects.hashCode(source, target)));
		store.put(StringUtils.stringToBytes(key), StorageUtils.serialize(parentInfo));
		return key;
	}

	/** Removes all entries older than {@link #ENTRY_DEPRECATION_TIMESPAN}. */
	private void cleanupOldEntries() throws StorageException {
		Long cutoffMillis = Instant.now().minus(ENTRY_DEPRECATION_TIMESPAN).toEpochMilli();

		List<byte[]> keysToDelete = new ArrayList<>();
		// With an empty suffix this is the smallest key for the cutoff millisecond, so the
		// exclusive upper bound keeps every entry from that millisecond onward.
		String newestPotentialNonExpiredKey = makeKey(cutoffMillis, "");
		// A null start scans from the first key, collecting every entry older than the cutoff.
		store.scanKeys(null, StringUtils.stringToBytes(newestPotentialNonExpiredKey),
				new KeyCollectingCallback(keysToDelete));
		store.remove(keysToDelete);
	}

	/**
	 * Use a timestamp and pad it with leading zeroes up to 19 digits and append a suffix to ensure that users of the
	 * {@link #insertMergeParentInfoFor(com.melnevo.index.merge_request.MergeBaseInfo, CommitDescriptor, CommitDescriptor) index write method}
	 * can provide a scheme to still differentiate between commit ranges.
	 */
	public static String makeKey(long timestamp, String suffix) {
		// Zero-padding to 19 digits, the width of Long.MAX_VALUE, makes string order match numeric
		// order: 1700000000000 becomes "0000001700000000000". The null locale keeps the digits
		// ASCII.
		String timestampWithLeadingZeros = String.format((Locale) null, "%019d", timestamp);
		return timestampWithLeadingZeros + suffix;
	}
}

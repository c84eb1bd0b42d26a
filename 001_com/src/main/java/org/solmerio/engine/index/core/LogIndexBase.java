package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of indexes of log summaries, ordered by time. The level of an entry is
 * {@link EIndexLogLevel#ERROR} if it has errors, {@link EIndexLogLevel#WARN} if it has warnings and
 * {@link EIndexLogLevel#INFO} otherwise.
 */
public abstract class LogIndexBase<T extends ShortLogEntryBase> extends SerializationBasedValueIndexBase<T> {

	/** Levels of log entries, from the least to the most severe. */
	public enum EIndexLogLevel {

		/** Neither errors nor warnings. */
		INFO,

		/** Warnings but no errors. */
		WARN,

		/** Errors. */
		ERROR;
	}

	/** Number of digits of timestamps in keys, so that keys sort by time. */
	private static final int TIMESTAMP_DIGITS = 19;

	/** Constructor. */
	protected LogIndexBase(IStore store) {
		super(store);
	}

	/** Adds an entry. */
	public void addEntry(T entry) throws StorageException {
		// Zero-padding to 19 digits, the width of Long.MAX_VALUE, makes string order equal time
		// order for non-negative timestamps; for example, 1700 becomes
		// "0000000000000001700-<uuid>". The random UUID lets entries with the same timestamp
		// coexist.
		setValue(String.format("%0" + TIMESTAMP_DIGITS + "d", entry.getTimestamp()) + "-" + UUID.randomUUID(), entry);
	}

	/**
	 * Returns the entries of at least the given level whose timestamp lies in the given interval
	 * (both ends included), oldest first.
	 */
	public List<T> getEntries(EIndexLogLevel minimumLevel, long fromTimestamp, long toTimestamp)
			throws StorageException {
		List<String> keys = new ArrayList<>(getAllKeys());
		// Natural string order of the padded keys gives oldest first. Entries with equal
		// timestamps follow their random UUIDs, so their relative order is arbitrary.
		keys.sort(null);
		List<T> result = new ArrayList<>();
		// Reads every value of the index and filters in memory; the time interval does not narrow
		// the read.
		for (T entry : getValues(keys)) {
			// Null values are skipped.
			if (entry != null && entry.getTimestamp() >= fromTimestamp && entry.getTimestamp() <= toTimestamp
					&& getLevel(entry).compareTo(minimumLevel) >= 0) {
				result.add(entry);
			}
		}
		return result;
	}

	/** Returns the number of entries per level, indexed by the ordinal of the level. */
	public int[] getLogLevelFrequencies() throws StorageException {
		// Indexed by ordinal, so {3, 1, 0} means three INFO, one WARN and no ERROR entries.
		int[] frequencies = new int[EIndexLogLevel.values().length];
		for (T entry : getAllEntries().extractSecondList()) {
			frequencies[getLevel(entry).ordinal()]++;
		}
		return frequencies;
	}

	/** Returns the level of an entry. */
	private static EIndexLogLevel getLevel(ShortLogEntryBase entry) {
		// Errors take precedence, so an entry with both errors and warnings counts as ERROR.
		if (entry.getErrorCount() > 0) {
			return EIndexLogLevel.ERROR;
		}
		if (entry.getWarningCount() > 0) {
			return EIndexLogLevel.WARN;
		}
		return EIndexLogLevel.INFO;
	}
}

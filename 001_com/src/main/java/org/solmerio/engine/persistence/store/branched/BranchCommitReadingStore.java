package org.solmerio.engine.persistence.store.branched;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Read-only view of a branched raw store as of a commit: a key has the value written by the
 * nearest commit of the commit's parent chain (the commit itself first); a tomb stone hides older
 * values. See {@link BranchCommitInfoBasedBranchingLayerBase} for the layout of the raw store.
 * <p>
 * Values of commits are stored either directly or, if large or ambiguous, by reference to a data
 * entry holding the value ({@link #dataKey(byte[])}).
 */
public class BranchCommitReadingStore implements IStore {

	/** See {@link BranchCommitInfoBasedBranchingLayerBase#COMMIT_KEY_PREFIX}. */
	public static final byte[] COMMIT_KEY_PREFIX = BranchCommitInfoBasedBranchingLayerBase.COMMIT_KEY_PREFIX;

	/** See {@link BranchCommitInfoBasedBranchingLayerBase#HEAD_COMMIT_KEY_PREFIX}. */
	public static final byte[] HEAD_COMMIT_KEY_PREFIX = BranchCommitInfoBasedBranchingLayerBase.HEAD_COMMIT_KEY_PREFIX;

	/** See {@link BranchCommitInfoBasedBranchingLayerBase#DATA_KEY_PREFIX}. */
	public static final byte[] DATA_KEY_PREFIX = BranchCommitInfoBasedBranchingLayerBase.DATA_KEY_PREFIX;

	/** See {@link BranchCommitInfoBasedBranchingLayerBase#COMMIT_KEY_SEPARATOR}. */
	public static final byte[] COMMIT_KEY_SEPARATOR = BranchCommitInfoBasedBranchingLayerBase.COMMIT_KEY_SEPARATOR;

	/** The value marking a removed key. */
	protected static final byte[] TOMB_STONE = { 0, 'T', 'O', 'M', 'B' };

	/** Start of reference values; followed by the SHA-256 hash of the referenced value. */
	private static final byte[] REFERENCE_PREFIX = { 0, 'R', 'E', 'F' };

	/** Length of reference values. */
	private static final int REFERENCE_LENGTH = REFERENCE_PREFIX.length + 32;

	/** Values longer than this are stored by reference. */
	private static final int MAX_DIRECT_VALUE_LENGTH = 256;

	/** The raw store. */
	protected final IStore rawStore;

	/** The commits whose layers are read, nearest first. May be empty. */
	protected byte[][] layers;

	/** Creates a view of the raw store as of the commit (which may not exist yet). */
	public BranchCommitReadingStore(IStore rawStore, byte[] commitName) throws StorageException {
		this.rawStore = rawStore;
		this.layers = determineLayers(rawStore, commitName);
	}

	/** Returns the commit itself and its predecessors, or nothing for a missing commit. */
	private static byte[][] determineLayers(IStore rawStore, byte[] commitName) throws StorageException {
		// A null commit name gives no layers, so every read finds nothing.
		if (commitName == null) {
			return new byte[0][];
		}
		BranchCommitInfo commitInfo = BranchCommitInfoBasedBranchingLayerBase.readCommit(commitName, rawStore);
		if (commitInfo == null) {
			return new byte[0][];
		}
		return withPredecessors(commitName, BranchCommitInfoBasedBranchingLayerBase.predecessorsOf(commitInfo));
	}

	/** Returns an array of the commit followed by the predecessors. */
	protected static byte[][] withPredecessors(byte[] commitName, byte[][] predecessors) {
		byte[][] result = new byte[predecessors.length + 1][];
		result[0] = commitName;
		System.arraycopy(predecessors, 0, result, 1, predecessors.length);
		return result;
	}

	/** Whether the stored value is a direct value or a tomb stone (and not a reference). */
	public static boolean isActualValueOrTombStone(byte[] value) {
		return !isReference(value);
	}

	/** Whether the stored value is a reference. */
	private static boolean isReference(byte[] value) {
		// Only values of exactly 36 bytes (4 prefix bytes plus a 32-byte hash) that start with the
		// prefix count as references; any other length is a direct value.
		return value.length == REFERENCE_LENGTH
				&& Arrays.equals(value, 0, REFERENCE_PREFIX.length, REFERENCE_PREFIX, 0, REFERENCE_PREFIX.length);
	}

	/** Returns the reference for the value (which is independent of where the value is used). */
	public static byte[] createReference(byte[] value) {
		try {
			// The reference depends only on the content, so equal values under different keys or
			// commits share one data entry.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(value);
			return BranchCommitInfoBasedBranchingLayerBase.concat(REFERENCE_PREFIX, hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is required by every Java platform.", e);
		}
	}

	/** Returns the raw key of the data entry for the reference. */
	public static byte[] dataKey(byte[] reference) {
		return BranchCommitInfoBasedBranchingLayerBase.concat(DATA_KEY_PREFIX, reference);
	}

	/** Returns the reference from the raw key of a data entry. */
	public static byte[] extractReferenceHash(byte[] dataKey) {
		// Inverse of dataKey: strips DATA_KEY_PREFIX and leaves the reference.
		return Arrays.copyOfRange(dataKey, DATA_KEY_PREFIX.length, dataKey.length);
	}

	/** Whether a value must be stored by reference. */
	protected static boolean needsReference(byte[] value) {
		// Values that would look like a tomb stone or a reference are stored by reference too, so
		// every stored value is unambiguous. Length 256 is stored directly; 257 goes to a data
		// entry.
		return value.length > MAX_DIRECT_VALUE_LENGTH || isReference(value) || Arrays.equals(value, TOMB_STONE);
	}

	/** Returns the raw key of the key in the layer of the commit. */
	protected static byte[] layerKey(byte[] commitName, byte[] key) {
		return BranchCommitInfoBasedBranchingLayerBase
				.concat(BranchCommitInfoBasedBranchingLayerBase.concat(commitName, COMMIT_KEY_SEPARATOR), key);
	}

	/** Converts a stored value to the user value (null for tomb stones). */
	private byte[] resolve(byte[] stored) throws StorageException {
		// No entry and a tomb stone both read as absent.
		if (stored == null || Arrays.equals(stored, TOMB_STONE)) {
			return null;
		}
		if (isReference(stored)) {
			byte[] value = rawStore.get(dataKey(stored));
			// A reference whose data entry is gone is an error, not an absent key.
			if (value == null) {
				throw new StorageException("Missing data entry for a reference in branched store.");
			}
			return value;
		}
		return stored;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		// The nearest layer holding any entry decides. A tomb stone ends the search, so older
		// layers are not consulted. With no layers, every key reads as null.
		for (byte[] layer : layers) {
			byte[] stored = rawStore.get(layerKey(layer, key));
			if (stored != null) {
				return resolve(stored);
			}
		}
		return null;
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			result.add(get(key));
		}
		return result;
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		report(collect(prefix, null, null), callback, true);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		report(collect(null, beginKey, endKey), callback, true);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		report(collect(prefix, null, null), callback, false);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		report(collect(null, beginKey, endKey), callback, false);
	}

	/**
	 * Collects the stored values visible at the commit for the prefix or range, keyed by user key.
	 * Tomb stones are included.
	 */
	private TreeMap<byte[], byte[]> collect(byte[] prefix, byte[] beginKey, byte[] endKey) throws StorageException {
		// Compares contents as unsigned bytes. Arrays have no content equality, so without this
		// the same key from two layers would not merge.
		TreeMap<byte[], byte[]> visible = new TreeMap<>(Arrays::compareUnsigned);
		for (byte[] layer : layers) {
			byte[] layerPrefix = layerKey(layer, new byte[0]);
			PairList<byte[], byte[]> entries = new PairList<>();
			IKeyValueCallback collector = (rawKey, value) -> {
				// Guards the list in case the raw store calls back from several threads.
				synchronized (entries) {
					entries.add(rawKey, value);
				}
			};
			if (beginKey == null && endKey == null) {
				byte[] effectivePrefix = prefix;
				if (effectivePrefix == null) {
					effectivePrefix = new byte[0];
				}
				rawStore.scan(layerKey(layer, effectivePrefix), collector);
			} else {
				byte[] rawBegin = layerPrefix;
				if (beginKey != null) {
					rawBegin = layerKey(layer, beginKey);
				}
				// all data keys of the layer are below the commit name followed by byte 1
				byte[] rawEnd = BranchCommitInfoBasedBranchingLayerBase.concat(layer, new byte[] { 1 });
				if (endKey != null) {
					rawEnd = layerKey(layer, endKey);
				}
				rawStore.scan(rawBegin, rawEnd, collector);
			}
			for (int i = 0; i < entries.size(); i++) {
				byte[] userKey = Arrays.copyOfRange(entries.getFirst(i), layerPrefix.length, entries.getFirst(i).length);
				// Layers come nearest first, so putIfAbsent keeps the newest stored value per key.
				// Tomb stones are kept here; dropping them would let older values show through.
				visible.putIfAbsent(userKey, entries.getSecond(i));
			}
		}
		return visible;
	}

	private void report(TreeMap<byte[], byte[]> visible, IKeyValueCallback callback, boolean withValues)
			throws StorageException {
		for (Map.Entry<byte[], byte[]> entry : visible.entrySet()) {
			// Tomb stones are dropped only now, after they have hidden older layers.
			if (Arrays.equals(entry.getValue(), TOMB_STONE)) {
				continue;
			}
			byte[] value = null;
			// Key-only scans skip resolving, so no data entries are read and the callback gets
			// null values.
			if (withValues) {
				value = resolve(entry.getValue());
			}
			callback.callback(entry.getKey(), value);
		}
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		throw readOnly();
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		throw readOnly();
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		throw readOnly();
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		throw readOnly();
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		throw readOnly();
	}

	@Override
	public Lock obtainLock(String name) {
		// Locks come from the raw store, so all views over it share them.
		return rawStore.obtainLock(name);
	}

	/** The exception thrown for writes to this read-only view. */
	private static StorageException readOnly() {
		return new StorageException("The branched store was opened for reading only.");
	}
}

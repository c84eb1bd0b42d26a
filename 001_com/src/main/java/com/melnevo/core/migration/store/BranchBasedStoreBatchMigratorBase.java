package com.melnevo.core.migration.store;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class of migrators that rewrite the entries of a branched store one by
 * one. Commits and branch heads are copied unchanged; each entry of a commit
 * is handed to the subclass with its key as seen through the branching layer
 * (without commit name), may be dropped, and gets a migrated key and value.
 * Values stored by reference are resolved before migration and stored by
 * reference again if needed; deletions (tomb stones) are kept.
 */
public abstract class BranchBasedStoreBatchMigratorBase implements IBatchStorageMigrator {

	/** Number of entries read at a time. */
	private static final int CHUNK_SIZE = Integer
			.parseInt(System.getProperty("com.melnevo.migration.branched.chunk.size", "200"));

	/** The stored value of deleted keys (see {@link BranchCommitReadingStore}). */
	private static final byte[] TOMB_STONE = { 0, 'T', 'O', 'M', 'B' };

	/** The version migrated to. */
	private final EStorageSystemVersion version;

	/** Whether the raw store is compressed. */
	private final boolean compressed;

	/** Constructor. */
	protected BranchBasedStoreBatchMigratorBase(EStorageSystemVersion version, boolean compressed) {
		this.version = version;
		this.compressed = compressed;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		IStore rawInput = input;
		IStore rawOutput = output;
		// With both stores wrapped, the entries below are handled uncompressed and are compressed
		// again when put.
		if (compressed) {
			rawInput = new CompressingStore(input);
			rawOutput = new CompressingStore(output);
		}
		// The lambda can only capture effectively final locals.
		IStore finalInput = rawInput;
		IStore finalOutput = rawOutput;
		// Reading in chunks of CHUNK_SIZE keys bounds memory. The size comes from a system
		// property and defaults to 200. Each chunk is written before the next is read.
		StorageUtils.batchProcessKeys(rawInput, CHUNK_SIZE, keys -> {
			// Values line up with the keys by index.
			List<byte[]> values = finalInput.get(keys);
			PairList<byte[], byte[]> migratedEntries = new PairList<>();
			for (int i = 0; i < keys.size(); i++) {
				migrateRawEntry(keys.get(i), values.get(i), finalInput, migratedEntries);
			}
			finalOutput.put(migratedEntries);
		});
	}

	/** Migrates an entry of the raw branched store, adding the resulting raw entries. */
	private void migrateRawEntry(byte[] rawKey, byte[] rawValue, IStore rawInput,
			PairList<byte[], byte[]> migratedEntries) throws StorageException {
		// A key without a value yields no output entry.
		if (rawValue == null) {
			return;
		}
		// Commits and heads are copied byte for byte; their keys are not migrated.
		if (ByteArrayUtils.isPrefix(BranchCommitReadingStore.COMMIT_KEY_PREFIX, rawKey)
				|| ByteArrayUtils.isPrefix(BranchCommitReadingStore.HEAD_COMMIT_KEY_PREFIX, rawKey)) {
			migratedEntries.add(rawKey, rawValue);
			return;
		}
		// Data entries that no migrated value references are therefore not carried over.
		if (ByteArrayUtils.isPrefix(BranchCommitReadingStore.DATA_KEY_PREFIX, rawKey)) {
			// data entries are written again for the migrated values that reference them
			return;
		}

		// Splitting into at most 2 parts keeps any later separator inside the key part. A key with
		// no separator fails.
		List<byte[]> commitNameAndKey = ByteArrayUtils.split(rawKey, BranchCommitReadingStore.COMMIT_KEY_SEPARATOR, 2);
		if (commitNameAndKey.size() != 2) {
			throw new StorageException("Unexpected key in branched store: " + ByteArrayUtils.hexDump(rawKey));
		}
		byte[] commitName = commitNameAndKey.get(0);
		byte[] key = commitNameAndKey.get(1);
		// A skipped entry also drops its tomb stone and its data entry.
		if (shouldSkipEntry(key)) {
			return;
		}
		// The commit name is kept; only the key part after the separator is migrated.
		byte[] newRawKey = ByteArrayUtils.concat(commitName, BranchCommitReadingStore.COMMIT_KEY_SEPARATOR,
				migrateKey(key));

		// Deletions are written under the migrated key without calling migrateValue. This keeps
		// them in line with the migrated live entries of the same key.
		if (Arrays.equals(rawValue, TOMB_STONE)) {
			migratedEntries.add(newRawKey, rawValue);
			return;
		}
		byte[] value = rawValue;
		// A value that is neither an actual value nor a tomb stone is a reference. The referenced
		// data is read and migrated in full; if it is missing, migration fails rather than writing
		// a dangling reference.
		if (!BranchCommitReadingStore.isActualValueOrTombStone(rawValue)) {
			value = rawInput.get(BranchCommitReadingStore.dataKey(rawValue));
			if (value == null) {
				throw new StorageException("Missing data entry for a reference in branched store at key "
						+ ByteArrayUtils.hexDump(rawKey));
			}
		}

		// migrateValue gets the key without the commit name, before migrateKey.
		byte[] newValue = migrateValue(key, value);
		// The reference is derived from the migrated bytes, because they may differ from the
		// original ones.
		byte[] reference = CommitLayeringBranchingLayer.createReferenceKey(newValue);
		if (needsReference(newValue)) {
			migratedEntries.add(BranchCommitReadingStore.dataKey(reference), newValue);
			migratedEntries.add(newRawKey, reference);
		} else {
			migratedEntries.add(newRawKey, newValue);
		}
	}

	/**
	 * Returns whether the value must be stored by reference: if it is long or
	 * could be taken for a reference or tomb stone (as the branched store decides
	 * when writing).
	 */
	private static boolean needsReference(byte[] value) {
		// A 257-byte value is stored by reference, while one of 256 bytes is stored inline. Stored
		// inline, a value equal to TOMB_STONE would read as a deletion.
		return value.length > 256 || !BranchCommitReadingStore.isActualValueOrTombStone(value)
				|| Arrays.equals(value, TOMB_STONE);
	}

	/** Returns whether the entry with the given key is dropped. */
	protected boolean shouldSkipEntry(byte[] key) {
		// By default no entry is dropped.
		return false;
	}

	/** Returns the migrated key. */
	protected byte[] migrateKey(byte[] key) {
		// By default keys stay unchanged.
		return key;
	}

	/** Returns the migrated value of the entry with the given (original) key. */
	protected abstract byte[] migrateValue(byte[] key, byte[] value) throws StorageException;
}

/*
 * Regroups an index by cutting the trailing 16-byte id off every key. All ids that share the same
 * leading bytes are gathered under that shorter key, and their ids are joined into one value. Only
 * the input keys are read, and the input values are ignored. Every entry is kept in memory until
 * the end and then written to the output in a single put.
 */
package com.melnevo.index.migration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;

public class MigrateVersion70FindingIdentificationIndex implements IBatchStorageMigrator {

	@Override
	public void migrate(IStore input, IStore output,
			IFactory<IStore, StorageException> temporaryStoreFactory) throws StorageException {

		// Collects the set of ids for each shortened key, so an id that appears twice for the same
		// leading bytes is stored only once.
		SetMap<ByteArrayWrapper, ByteArrayWrapper> newKeyValues = new SetMap<>();
		// the last 16 bytes of each key are the finding id, which becomes part of the value
		input.scanKeys(StringUtils.stringToBytes(""), (key, value) -> {
			// Expects every key to be at least 16 bytes long; a shorter key makes the array copy
			// throw.
			byte[] id = new byte[16];
			System.arraycopy(key, key.length - 16, id, 0, 16);
			byte[] newKey = new byte[key.length - 16];
			System.arraycopy(key, 0, newKey, 0, key.length - 16);
			// Example: the keys P+A and P+B, where A and B are 16-byte ids, give the key P with
			// the set {A, B}.
			newKeyValues.add(new ByteArrayWrapper(newKey), new ByteArrayWrapper(id));
		});
		PairList<byte[], byte[]> newData = new PairList<>();
		for (Entry<ByteArrayWrapper, Set<ByteArrayWrapper>> entry : newKeyValues) {
			newData.add(entry.getKey().getBytes(), serializeFindingIds(entry));
		}
		// Only the regrouped data is written, as one batch.
		output.put(newData);
	}

	@Nonnull
	protected byte[] serializeFindingIds(Entry<ByteArrayWrapper, Set<ByteArrayWrapper>> entry) throws StorageException {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			for (ByteArrayWrapper id : entry.getValue()) {
				output.write(id.getBytes());
			}
		} catch (IOException e) {
			// OutputStream.write(byte[]) declares IOException, so the error is wrapped to match
			// the StorageException this method throws.
			throw new StorageException("Error serializing finding ids: " + e.getMessage(), e);
		}
		return output.toByteArray();
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V70;
	}
}

package com.melnevo.core.migration.store;

import java.io.IOException;

import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;

/**
 * Base class of migrators that change the Java-serialized values of an index
 * entry by entry on the level of the serialized entities (class names and
 * fields), without loading the classes. Keys stay the same; values that are
 * not serialized objects and values of hidden keys are left unchanged.
 */
public abstract class SerializedValueMigratorBase implements IPointwiseStorageMigrator {

	/** Whether the values are compressed (as in compressed indexes). */
	private final boolean compressed;

	/** Constructor. */
	protected SerializedValueMigratorBase(boolean compressed) {
		this.compressed = compressed;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Null values and hidden keys are returned as given, without being decompressed.
		if (value == null || isHiddenKey(key)) {
			return new Pair<>(key, value);
		}
		byte[] serialized = value;
		if (compressed) {
			try {
				// A failure already names the version and is wrapped as a StorageException.
				serialized = MigrateCompressedIndexUtils.decompress(getVersion(), value);
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
		// The check runs on the decompressed bytes. A value that is not a serialized object is
		// returned as its original, still compressed, bytes.
		if (!SerializedEntityParser.isSerializedObjectStream(serialized)) {
			return new Pair<>(key, value);
		}

		byte[] newValue;
		try {
			// The migrate hook changes the pool in place, so serialization must come after it.
			SerializedEntityPool entityPool = SerializedEntityParser.parse(serialized);
			migrate(entityPool);
			newValue = serializeNewValue(entityPool);
		} catch (IOException e) {
			// Only IOExceptions are wrapped here. A StorageException from the hook or from
			// serializing passes through unchanged.
			throw new StorageException("Migration to " + getVersion() + " failed: " + e.getMessage(), e);
		}
		if (compressed) {
			// A value is compressed again only after it has been migrated successfully.
			newValue = LZ4Utils.compress(newValue);
		}
		return new Pair<>(key, newValue);
	}

	/** Changes the serialized entities of a value in place. */
	protected abstract void migrate(SerializedEntityPool entityPool) throws IOException, StorageException;

	/** Serializes the migrated entities to the new value (before compression). */
	protected byte[] serializeNewValue(SerializedEntityPool entityPool) throws StorageException {
		try {
			// Only the root entities are passed to the serializer.
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException("Serializing the migrated value failed: " + e.getMessage(), e);
		}
	}

	/** Returns whether the value of the key is bookkeeping data that is not migrated. */
	protected boolean isHiddenKey(byte[] key) {
		return false;
	}

	/** Renames the class with the given old name in the entity pool. */
	protected static void renameClass(String oldName, String newName, SerializedEntityPool entityPool) {
		entityPool.renameClass(oldName, newName);
	}
}

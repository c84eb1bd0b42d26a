package com.melnevo.core.migration.store;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;

/**
 * Compression of values of compressed indexes for storage migrators that read
 * or write such values themselves (values of compressed indexes are stored as
 * with {@link org.solmerio.engine.persistence.store.util.CompressingStore}).
 */
public class MigrateCompressedIndexUtils {

	/**
	 * Decompresses a value of a compressed index.
	 *
	 * @param version the version of the migration, named in the error message.
	 */
	public static byte[] decompress(EStorageSystemVersion version, byte[] value) throws IOException {
		// The StorageException becomes an IOException that names the version and keeps the cause.
		try {
			return LZ4Utils.decompress(value);
		} catch (StorageException e) {
			throw new IOException("Migration to " + version + " could not decompress a value: " + e.getMessage(), e);
		}
	}

	/**
	 * Compresses a value for a compressed index.
	 *
	 * @param version the version of the migration, named in the error message.
	 */
	public static byte[] compress(EStorageSystemVersion version, byte[] value) throws IOException {
		// Failures are wrapped the same way as in decompress.
		try {
			return LZ4Utils.compress(value);
		} catch (StorageException e) {
			throw new IOException("Migration to " + version + " could not compress a value: " + e.getMessage(), e);
		}
	}
}

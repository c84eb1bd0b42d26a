/*
 * Serializes the raw storage system into a GZIP-compressed binary stream and loads such a stream
 * back. The format is: a version string, then for each store the marker value, the partition name,
 * the store name, length-prefixed key/value arrays and a -1 terminator, and finally a -1 end
 * marker. Every string and array is written as a 4-byte length followed by its bytes. Reading
 * checks the version, then replays each store into the raw storage system in batches.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.IBackupTarget;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for storage system snapshot backups.
 */
public class StorageSnapshotBackupUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Marker denoting the end of all data */
	private static final int STORE_DATA_END = -1;

	/** Marker denoting a new store */
	private static final int NEXT_STORE_MARKER_VALUE = 42;

	/**
	 * This single 4-byte buffer is reused by every readInt call.
	 */
	private static final byte[] INT_READ_BUFFER = new byte[4];

	/** Capacity for batching up commits */
	private static final int WRITE_BATCH_SIZE = 1000;

	/**
	 * Writes a binary backup with a given URI using the backup capability of the given index layer.
	 * Returns the backup target used for invocation.
	 */
	public static IBackupTarget writeSnapshotBackup(String targetUriString, IndexLayer indexLayer)
			throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer
				.openGlobalIndex(ExternalCredentialsIndex.class);
		// An AssertionError is thrown when the storage system has no snapshot capability. This
		// happens before any target or stream is opened.
		ISnapshotBackupCapability snapshotBackupCapability = indexLayer.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class)
				.orElseThrow(() -> new AssertionError("Storage system does not support snapshot backups!"));
		IBackupTarget target = BackupTargetFactory.getTargetForUri(targetUriString, externalCredentialsIndex, null);
		// Closing the GZIP stream finishes compression and closes the target stream. For S3
		// targets, that close is what completes the upload.
		try (OutputStream outputStream = new GZIPOutputStream(target.getOutputStream())) {
			// The version comes first so that readSnapshotBackup can reject a file before touching
			// any store.
			writeString(EStorageSystemVersion.CURRENT_VERSION.name(), outputStream);

			snapshotBackupCapability.createSnapshotBackup(new ISnapshotBackupCapability.ISnapshotConsumer() {

				@Override
				public void writeKeyValue(byte[] key, byte[] value) throws IOException {
					// Each entry is written as two length-prefixed arrays. For example, a 3-byte
					// key takes 4 length bytes plus 3 data bytes.
					writeByteArray(key, outputStream);
					writeByteArray(value, outputStream);
				}

				@Override
				public void startStore(String partitionName, String storeName) throws IOException {
					// The marker is what readSnapshotBackup expects in place of the end marker
					// whenever another store follows.
					writeInt(NEXT_STORE_MARKER_VALUE, outputStream);
					writeString(partitionName, outputStream);
					writeString(storeName, outputStream);
				}

				@Override
				public void endStore() throws IOException {
					// The -1 is written where the next key length would be, and importStore stops
					// on it.
					writeInt(STORE_DATA_END, outputStream);
				}
			});
			// This -1 is written where the next store marker would be, and it ends the outer read
			// loop.
			writeInt(STORE_DATA_END, outputStream);
		} catch (IOException e) {
			// Write failures are logged and rethrown, so callers never get a target for an
			// incomplete backup.
			LOGGER.error("Failed to write snapshot backup: " + e.getMessage(), e);
			// The IOException is wrapped as unchecked because this method declares only
			// StorageException.
			throw new UncheckedIOException(e);
		}
		// The target is returned only after the stream has been closed successfully.
		return target;
	}

	private static void writeString(String string, OutputStream outputStream) throws IOException {
		writeByteArray(StringUtils.stringToBytes(string), outputStream);
	}

	private static void writeByteArray(byte[] array, OutputStream outputStream) throws IOException {
		writeInt(array.length, outputStream);
		// readArray later reads exactly the number of bytes given by this length prefix.
		outputStream.write(array);
	}

	private static void writeInt(int value, OutputStream outputStream) throws IOException {
		outputStream.write(ByteArrayUtils.intToByteArray(value));
	}

	/**
	 * Reads a binary backup with a given URI into the raw storage system of the given index layer.
	 */
	public static void readSnapshotBackup(String sourceUriString, IndexLayer indexLayer)
			throws StorageException, IOException {
		// no external credentials are used for reading
		IBackupTarget target = BackupTargetFactory.getTargetForUri(sourceUriString, null, null);
		try (InputStream inputStream = new GZIPInputStream(target.getInputStream())) {
			String version = readString(inputStream);
			// The comparison uses the enum name written by writeSnapshotBackup, so a backup from
			// any other storage version is rejected.
			if (!EStorageSystemVersion.CURRENT_VERSION.name().equals(version)) {
				throw new IOException("""
						Version mismatch. Expected storage version of \
						%s but backup file provides %s""".formatted(EStorageSystemVersion.CURRENT_VERSION, version));
			}

			// Any value other than the marker or -1 means the stream is out of step, and it is
			// reported as an error.
			int nextStoreMarker = readInt(inputStream);
			while (nextStoreMarker != STORE_DATA_END) {
				if (nextStoreMarker != NEXT_STORE_MARKER_VALUE) {
					throw new IOException("Expected marker for next store but received " + nextStoreMarker);
				}

				importStore(indexLayer, inputStream);

				nextStoreMarker = readInt(inputStream);
			}
		}
	}

	private static void importStore(IndexLayer indexLayer, InputStream inputStream)
			throws EOFException, IOException, StorageException {
		String partition = readString(inputStream);
		String storeName = readString(inputStream);

		// The store is resolved by the partition and store name read from the stream. Its entries
		// are added with put in batches.
		IStore store = indexLayer.getRawStorageSystemProvider().openStorageSystem(partition).openStore(storeName);

		PairList<byte[], byte[]> writeBuffer = new PairList<>();
		// A key length of -1 ends the store, so a real key length is always read from this same
		// position.
		int size = readInt(inputStream);
		while (size != STORE_DATA_END) {
			byte[] key = readArray(size, inputStream);
			byte[] value = readArray(readInt(inputStream), inputStream);
			writeBuffer.add(key, value);

			size = readInt(inputStream);

			// Pairs are written every 1000 entries to bound memory. For example, 2500 pairs
			// produce puts of 1000, 1000 and 500.
			if (writeBuffer.size() >= WRITE_BATCH_SIZE) {
				store.put(writeBuffer);
				writeBuffer.clear();
			}
		}

		// This writes the final partial batch, which may hold fewer than 1000 pairs.
		if (!writeBuffer.isEmpty()) {
			store.put(writeBuffer);
		}
	}

	private static String readString(InputStream inputStream) throws EOFException, IOException {
		int count = readInt(inputStream);
		// A length of zero or less is treated as corrupt data, so every string read must contain
		// at least one byte.
		if (count <= 0) {
			throw new IOException("Unexpected string size of " + count);
		}

		byte[] data = readArray(count, inputStream);
		return StringUtils.bytesToString(data);
	}

	private static int readInt(InputStream inputStream) throws IOException, EOFException {
		FileSystemUtils.safeRead(inputStream, INT_READ_BUFFER);
		return ByteArrayUtils.byteArrayToInt(INT_READ_BUFFER);
	}

	private static byte[] readArray(int count, InputStream inputStream) throws EOFException, IOException {
		// The allocation size comes straight from the length value read from the stream.
		byte[] data = new byte[count];
		FileSystemUtils.safeRead(inputStream, data);
		return data;
	}

}

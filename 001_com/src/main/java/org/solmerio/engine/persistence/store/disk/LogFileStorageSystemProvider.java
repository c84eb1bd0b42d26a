package org.solmerio.engine.persistence.store.disk;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;

/**
 * Provides storage systems kept in a directory: each storage system is a subdirectory (named after
 * the storage system, URL-encoded) of {@link LogFileStorageSystem} store files. The data outlives
 * the process and is read again when the directory is opened again.
 */
public class LogFileStorageSystemProvider implements IStorageSystemProvider, ISnapshotBackupCapability {

	/** The directory holding the storage systems. */
	private final File directory;

	/** The opened storage systems by name. */
	private final Map<String, LogFileStorageSystem> storageSystems = new ConcurrentHashMap<>();

	/** Opens the storage in the given directory, creating the directory if needed. */
	public LogFileStorageSystemProvider(File directory) throws StorageException {
		this.directory = directory;
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new StorageException("Could not create storage directory " + directory);
		}
	}

	/** @see #directory */
	public File getDirectory() {
		return directory;
	}

	@Override
	public synchronized IStorageSystem openStorageSystem(String name) throws StorageException {
		// One system per name, so its store files are also opened only once.
		LogFileStorageSystem storageSystem = storageSystems.get(name);
		if (storageSystem == null) {
			storageSystem = new LogFileStorageSystem(storageDirectory(name));
			storageSystems.put(name, storageSystem);
		}
		return storageSystem;
	}

	@Override
	public synchronized Set<String> listStorageSystems() {
		// Opened systems are listed along with the subdirectories on disk. listFiles gives null
		// when the directory cannot be read.
		Set<String> result = new HashSet<>(storageSystems.keySet());
		File[] subdirectories = directory.listFiles(File::isDirectory);
		if (subdirectories != null) {
			for (File subdirectory : subdirectories) {
				// Every subdirectory counts as a storage system, even one without store files.
				result.add(LogFileStorageSystem.decode(subdirectory.getName()));
			}
		}
		return result;
	}

	@Override
	public synchronized void removeStorageSystem(String name) throws StorageException {
		try {
			// The system is closed before its directory is deleted, so none of its store files is
			// open during deletion. A later open of the name starts empty.
			LogFileStorageSystem storageSystem = storageSystems.remove(name);
			if (storageSystem != null) {
				storageSystem.close();
			}
			// Does nothing when the directory does not exist, so removing an unknown name
			// succeeds.
			FileUtils.deleteDirectory(storageDirectory(name));
		} catch (IOException e) {
			throw new StorageException("Could not remove storage system " + name + ": " + e.getMessage(), e);
		}
	}

	/** Returns the subdirectory of the storage system with the given name. */
	private File storageDirectory(String name) throws StorageException {
		String encoded = LogFileStorageSystem.encode(name);
		// URL encoding leaves "." and ".." unchanged, and as subdirectory names they would mean
		// the provider directory or its parent. "a/.." is accepted because it encodes to "a%2F..".
		if (encoded.equals(".") || encoded.equals("..")) {
			throw new StorageException("Invalid storage system name " + name);
		}
		return new File(directory, encoded);
	}

	@Override
	public void createSnapshotBackup(ISnapshotConsumer consumer) throws IOException, StorageException {
		ISnapshotBackupCapability.createSnapshotBackup(this, consumer);
	}

	/** Closes the files of all opened storage systems. */
	public synchronized void close() throws IOException {
		// Runs under the lock, so no system is opened while the map is being cleared.
		for (LogFileStorageSystem storageSystem : storageSystems.values()) {
			storageSystem.close();
		}
		storageSystems.clear();
	}
}

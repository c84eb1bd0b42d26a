package org.solmerio.engine.persistence.store.disk;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Storage system keeping each store in a {@link LogFileStore} file of its directory. The file of a
 * store is named after the store (URL-encoded) with the extension {@value #STORE_FILE_EXTENSION}.
 */
public class LogFileStorageSystem implements IStorageSystem {

	/** Extension of the store files. */
	public static final String STORE_FILE_EXTENSION = ".store";

	/** The directory of the store files. */
	private final File directory;

	/** The opened stores by name. */
	private final Map<String, LogFileStore> stores = new HashMap<>();

	/** Opens the storage system in the given directory, creating the directory if needed. */
	public LogFileStorageSystem(File directory) throws StorageException {
		this.directory = directory;
		// An existing directory is accepted as it is; mkdirs returning false means it could not be
		// created.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new StorageException("Could not create storage directory " + directory);
		}
	}

	@Override
	public synchronized IStore openStore(String name) throws StorageException {
		LogFileStore store = stores.get(name);
		if (store == null) {
			// Stores are cached, so each file is replayed and opened for appending only once per
			// system.
			store = new LogFileStore(new File(directory, encode(name) + STORE_FILE_EXTENSION));
			stores.put(name, store);
		}
		return store;
	}

	@Override
	public synchronized Set<String> listStores() throws StorageException {
		Set<String> result = new HashSet<>();
		// listFiles returns null when the directory cannot be read; the result is then empty.
		File[] files = directory.listFiles((dir, fileName) -> fileName.endsWith(STORE_FILE_EXTENSION));
		if (files != null) {
			for (File file : files) {
				String fileName = file.getName();
				// Strips the extension and reverses encode, e.g. "a%2Fb.store" gives the name
				// "a/b".
				String name = decode(fileName.substring(0, fileName.length() - STORE_FILE_EXTENSION.length()));
				// Each file found is opened and replayed. Emptied stores keep their file, so only
				// stores that hold entries are listed.
				if (((LogFileStore) openStore(name)).size() > 0) {
					result.add(name);
				}
			}
		}
		return result;
	}

	/**
	 * The store is only emptied: its file and the cached store stay, so the name can be opened
	 * again at once.
	 */
	@Override
	public synchronized void removeStore(String name) throws StorageException {
		((LogFileStore) openStore(name)).clear();
	}

	/** Closes the files of all opened stores. */
	public synchronized void close() throws IOException {
		for (LogFileStore store : stores.values()) {
			store.close();
		}
		stores.clear();
	}

	/** Turns a name into a file name. */
	/* package */ static String encode(String name) {
		// URL encoding keeps path separators out of file names, e.g. "a/b" becomes "a%2Fb" and a
		// space becomes "+".
		return URLEncoder.encode(name, StandardCharsets.UTF_8);
	}

	/** Turns a file name made by {@link #encode(String)} back into the name. */
	/* package */ static String decode(String fileName) {
		return URLDecoder.decode(fileName, StandardCharsets.UTF_8);
	}
}

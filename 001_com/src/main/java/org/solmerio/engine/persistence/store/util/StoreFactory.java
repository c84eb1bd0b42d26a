package org.solmerio.engine.persistence.store.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.disk.OnDiskStore;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Creates temporary stores that keep their values on disk, in a directory owned by the factory.
 * Factories are only available within
 * {@link #runWithTemporaryOnDiskStoreFactory(IStoreFactoryConsumer, File)}, which removes all
 * stores and the directory afterwards.
 */
public class StoreFactory implements IFactory<IStore, StorageException> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The directory holding the store files. */
	private final File directory;

	/** The stores created so far. */
	private final List<OnDiskStore> stores = new ArrayList<>();

	private StoreFactory(File directory) {
		this.directory = directory;
	}

	/** Creates a new, empty temporary store. */
	@Override
	public synchronized IStore create() throws StorageException {
		// The name comes from the number of stores created so far. The list only grows until
		// deleteAll, so names are unique in the directory. The method is synchronized, which keeps
		// reading the size and adding the store together.
		OnDiskStore store = new OnDiskStore(new File(directory, "store-" + stores.size() + ".data"));
		stores.add(store);
		return store;
	}

	/**
	 * Runs the consumer with a factory for temporary stores in the given directory. After the
	 * consumer has finished (also on failure), all stores and the directory are deleted.
	 */
	public static <E extends Exception> void runWithTemporaryOnDiskStoreFactory(IStoreFactoryConsumer<E> consumer,
			File directory) throws E, StorageException {
		// An existing directory is reused, and mkdirs also creates missing parents.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new StorageException("Could not create directory for temporary stores: " + directory);
		}
		StoreFactory factory = new StoreFactory(directory);
		try {
			consumer.accept(factory);
		} finally {
			// Runs also when the consumer throws. deleteAll only logs its own failures, so it
			// cannot hide the consumer's exception.
			factory.deleteAll();
		}
	}

	/**
	 * Creates a new, uniquely named directory for temporary stores below the given parent
	 * directory (the system's temporary directory if null). The name starts with the given
	 * prefix.
	 */
	public static File createTemporaryStorageDirectory(File parentDirectory, String prefix) throws IOException {
		if (parentDirectory == null) {
			return Files.createTempDirectory(prefix).toFile();
		}
		// Parents are created first, because createTempDirectory needs an existing parent
		// directory.
		Files.createDirectories(parentDirectory.toPath());
		return Files.createTempDirectory(parentDirectory.toPath(), prefix).toFile();
	}

	private synchronized void deleteAll() {
		for (OnDiskStore store : stores) {
			try {
				// A failure is only logged, so the remaining stores and the directory are still
				// processed.
				store.close();
			} catch (IOException e) {
				LOGGER.warn("Could not delete temporary store: " + e.getMessage(), e);
			}
		}
		stores.clear();
		try {
			// Deletes the directory with all its contents, even if it already existed before the
			// run.
			FileUtils.deleteDirectory(directory);
		} catch (IOException e) {
			LOGGER.warn("Could not delete temporary storage directory " + directory + ": " + e.getMessage(), e);
		}
	}

	/** Code using a temporary {@link StoreFactory}. */
	@FunctionalInterface
	public interface IStoreFactoryConsumer<E extends Exception> {

		/** Runs with the given factory. */
		void accept(StoreFactory storeFactory) throws E, StorageException;
	}
}

package org.solmerio.engine.index;

import java.io.File;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Entry point to the stored data of the instance: the global storage system and one storage system
 * per project, all taken from one storage system provider and sharing its caches.
 */
public class IndexLayer {

	/** Name of the storage system holding the global data. */
	public static final String GLOBAL_STORAGE_SYSTEM_NAME = "global";

	/** Provides the storage systems. */
	private final IStorageSystemProvider rawStorageSystemProvider;

	/** Provides the caches of the storage systems. */
	private final StorageCacheProvider storageCacheProvider;

	/** Broker for messages between the nodes of the instance. */
	private final IMessageBroker messageBroker;

	/** The directory the data is stored in, if it is stored on disk. */
	private final Optional<File> storageDirectory;

	/** Constructor for data not stored in a directory. */
	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider, StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker) {
		this(rawStorageSystemProvider, storageCacheProvider, messageBroker, null);
	}

	/** Constructor; the storage directory may be {@code null}. */
	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider, StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker, File storageDirectory) {
		this.rawStorageSystemProvider = rawStorageSystemProvider;
		this.storageCacheProvider = storageCacheProvider;
		this.messageBroker = messageBroker;
		// A null directory becomes an empty Optional, so getStorageDirectory() never returns null.
		this.storageDirectory = Optional.ofNullable(storageDirectory);
	}

	/** @see #rawStorageSystemProvider */
	public IStorageSystemProvider getRawStorageSystemProvider() {
		return rawStorageSystemProvider;
	}

	/** @see #storageCacheProvider */
	public StorageCacheProvider getStorageCacheProvider() {
		return storageCacheProvider;
	}

	/** Returns the caches of the storage system of the given name. */
	public StorageSystemCacheProvider getStorageSystemCacheProvider(String storageSystemName) {
		// Caches are keyed by storage system name, which is either a project ID or the global
		// name.
		return storageCacheProvider.getCacheProvider(storageSystemName);
	}

	/** @see #messageBroker */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** @see #storageDirectory */
	public Optional<File> getStorageDirectory() {
		return storageDirectory;
	}

	/** Opens the global storage system. */
	public SchemaAwareStorageSystem openGlobalStorageSystem() throws StorageException {
		// Each call wraps a newly opened raw system. The caches are looked up by the same name, so
		// storage and cache stay paired.
		return new SchemaAwareStorageSystem(openRawStorageSystem(GLOBAL_STORAGE_SYSTEM_NAME),
				getStorageSystemCacheProvider(GLOBAL_STORAGE_SYSTEM_NAME));
	}

	/** Opens a global index. */
	public <T> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		// Opens the global storage system again on every call.
		return openGlobalStorageSystem().openGlobalIndex(indexClass, null);
	}

	/** Stores the schema of the global indexes. */
	public void saveGlobalIndexSchema(IndexSchema schema) throws StorageException {
		openGlobalStorageSystem().saveSchema(schema);
	}

	/** Opens the index of all projects. */
	public ProjectIndex openProjectIndex() throws StorageException {
		// The project index is a global index, kept in the global storage system and not in any
		// project's.
		return openGlobalIndex(ProjectIndex.class);
	}

	/** Opens the index of the analysis profiles. */
	public AnalysisProfileIndex openAnalysisProfileIndex() throws StorageException {
		return openGlobalIndex(AnalysisProfileIndex.class);
	}

	/** Opens the raw storage system of the given name (a project ID or the global storage system). */
	public IStorageSystem openRawStorageSystem(String name) throws StorageException {
		// No schema or cache handling here; the methods of this class wrap the raw system as
		// needed.
		return rawStorageSystemProvider.openStorageSystem(name);
	}

	/** Opens the storage system of a project without commit resolution. */
	public SchemaAwareStorageSystem openRawProjectStorageSystem(String projectId) throws StorageException {
		// Same raw storage and caches as openProjectStorageSystem, but wrapped without a
		// CommitResolver.
		return new SchemaAwareStorageSystem(openRawStorageSystem(projectId), getStorageSystemCacheProvider(projectId));
	}

	/** Opens the storage system of a project. */
	public CommitResolvingStorageSystem openProjectStorageSystem(String projectId) throws StorageException {
		// Each call creates a new CommitResolver, so no resolver is shared between calls.
		return new CommitResolvingStorageSystem(openRawStorageSystem(projectId),
				getStorageSystemCacheProvider(projectId), new CommitResolver(), false);
	}

	/** Opens an index of a project with the given history access. */
	public <T> T openProjectIndex(String projectId, Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openProjectStorageSystem(projectId).openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens an index of a project without history access. */
	public <T> T openNonHistorizedProjectIndex(Class<T> indexClass, String projectId) throws StorageException {
		// The argument order is swapped relative to openProjectIndex, and null is passed as the
		// history access option.
		return openProjectIndex(projectId, indexClass, null);
	}
}

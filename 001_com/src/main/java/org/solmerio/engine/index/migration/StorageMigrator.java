package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Migrates data of an older {@link EStorageSystemVersion} while it is written into storage
 * systems (e.g. when a backup is imported). Stores whose migrators all work pointwise are migrated
 * entry by entry as they are written; stores with a batch or multi-store migrator are first written
 * to temporary stores and migrated by {@link #flushBatchMigrationsForOpenStorageSystems()}.
 */
public class StorageMigrator {

	/** The version of the data that is written. */
	private final EStorageSystemVersion sourceVersion;

	/** The version the data is migrated to; migrators of later versions are not run. */
	private final EStorageSystemVersion targetVersion;

	/** Creates temporary stores. */
	private final StoreFactory storeFactory;

	/** The migrators. */
	private final StorageMigrationRegistry registry;

	/** Migrations of single stores waiting for the flush. */
	private final List<PendingMigration> pendingMigrations = new ArrayList<>();

	/** Input stores of multi-store migrations waiting for the flush, by store name. */
	private final Map<String, IStore> pendingMultiStoreInputs = new HashMap<>();

	/** The global storage system that multi-store migrations write to; {@code null} if none was opened. */
	private IStorageSystem globalTargetStorageSystem;

	/** The context of the opened global storage system. */
	private IStorageMigrator.MigrationContext globalContext;

	/** Constructor. */
	public StorageMigrator(EStorageSystemVersion sourceVersion, StoreFactory storeFactory,
			StorageMigrationRegistry registry) {
		// Without an explicit target, every registered migrator after the source version up to
		// CURRENT_VERSION is run.
		this(sourceVersion, EStorageSystemVersion.CURRENT_VERSION, storeFactory, registry);
	}

	/** Constructor of a migration up to the given target version. */
	public StorageMigrator(EStorageSystemVersion sourceVersion, EStorageSystemVersion targetVersion,
			StoreFactory storeFactory, StorageMigrationRegistry registry) {
		this.sourceVersion = sourceVersion;
		this.targetVersion = targetVersion;
		this.storeFactory = storeFactory;
		this.registry = registry;
	}

	/** Returns a provider of storage systems that migrate the data written to them. */
	public SchemaAwareMigratedStorageSystemProvider decorate(IStorageSystemProvider storageSystemProvider,
			StorageCacheProvider cacheProvider) {
		return new SchemaAwareMigratedStorageSystemProvider(storageSystemProvider, cacheProvider);
	}

	/** Returns whether a store of the given name is to be imported; the schema belongs to the target. */
	public boolean shouldImportStore(String storeName) {
		// The schema store is not copied, so the target storage system keeps its own schema.
		return !SchemaAwareStorageSystem.SCHEMA_STORE_NAME.equals(storeName);
	}

	/** Returns whether the migration changes the data of a store of the given name. */
	public boolean migratesStore(boolean global, String storeName) {
		// A store also counts as changed when it is only an input or an output of a multi-store
		// migrator.
		if (!getMigrators(global, storeName).isEmpty()) {
			return true;
		}
		if (global) {
			for (IMultiStoreMigrator migrator : getGlobalMultiStoreMigrators()) {
				if (migrator.getInputStoreNames().contains(storeName)
						|| migrator.getOutputStoreNames().contains(storeName)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Returns the migrators of the store from the source to the target version, ordered by version. */
	private List<IStorageMigrator> getMigrators(boolean global, String storeName) {
		return upToTargetVersion(registry.getMigrators(global, storeName, sourceVersion));
	}

	/** Returns the multi-store migrators from the source to the target version, ordered by version. */
	private List<IMultiStoreMigrator> getGlobalMultiStoreMigrators() {
		return upToTargetVersion(registry.getGlobalMultiStoreMigrators(sourceVersion));
	}

	/** Removes the migrators to versions after the target version from the given list and returns it. */
	private <T extends IStorageMigrator> List<T> upToTargetVersion(List<T> migrators) {
		// Mutates the given list, which is the fresh copy from the registry. Migrators to exactly
		// the target version stay; only later ones are dropped.
		migrators.removeIf(migrator -> targetVersion.isBefore(migrator.getVersion()));
		return migrators;
	}

	/** Runs the waiting batch and multi-store migrations into their target stores. */
	public synchronized void flushBatchMigrationsForOpenStorageSystems() throws StorageException {
		// Single-store migrations run before the multi-store ones.
		for (PendingMigration migration : pendingMigrations) {
			migration.run();
		}
		// Cleared only after every migration has run; an exception leaves the list unchanged.
		pendingMigrations.clear();
		// Multi-store migrations run only if a global storage system was opened through this
		// migrator.
		if (globalTargetStorageSystem != null) {
			for (IMultiStoreMigrator migrator : getGlobalMultiStoreMigrators()) {
				runMultiStoreMigration(migrator);
			}
		}
		// The inputs are dropped even when no multi-store migration ran, so a later flush starts
		// empty.
		pendingMultiStoreInputs.clear();
	}

	/** Runs a multi-store migration from the collected input stores into the target stores. */
	private void runMultiStoreMigration(IMultiStoreMigrator migrator) throws StorageException {
		// All multi-store migrators get the context of the global storage system opened last.
		migrator.setContext(globalContext);
		Map<String, IStore> inputs = new HashMap<>();
		for (String name : migrator.getInputStoreNames()) {
			IStore input = pendingMultiStoreInputs.get(name);
			// An input store that was never written is replaced by an empty temporary store, so
			// the migrator gets an entry for every input name.
			if (input == null) {
				input = storeFactory.create();
			}
			inputs.put(name, input);
		}
		Map<String, IStore> outputs = new HashMap<>();
		for (String name : migrator.getOutputStoreNames()) {
			// Outputs are the real stores of the global target, not temporary stores.
			outputs.put(name, globalTargetStorageSystem.openStore(name));
		}
		migrator.migrate(inputs, outputs);
	}

	/** Returns whether a global store is read by a multi-store migration. */
	private boolean isMultiStoreInput(String storeName) {
		for (IMultiStoreMigrator migrator : getGlobalMultiStoreMigrators()) {
			if (migrator.getInputStoreNames().contains(storeName)) {
				return true;
			}
		}
		return false;
	}

	/** Opens the store of the storage system for writing data to be migrated. */
	private synchronized IStore openMigratingStore(IStorageSystem target, boolean global, String storeName,
			IStorageMigrator.MigrationContext context) throws StorageException {
		// Multi-store inputs take precedence. Such a store is collected unmigrated under its name,
		// and its single-store migrators are not scheduled here.
		if (global && isMultiStoreInput(storeName)) {
			return pendingMultiStoreInputs.computeIfAbsent(storeName, name -> createStoreUnchecked());
		}
		List<IStorageMigrator> migrators = getMigrators(global, storeName);
		// A store without migrators is written straight to the target.
		if (migrators.isEmpty()) {
			return target.openStore(storeName);
		}
		for (IStorageMigrator migrator : migrators) {
			// The migrator objects come from the registry and are shared. The context set by the
			// last open of a store applies when the pending migrations run.
			migrator.setContext(context);
		}
		// Data is held in a temporary store until the flush runs the migrators on it.
		IStore temporaryStore = storeFactory.create();
		pendingMigrations.add(new PendingMigration(temporaryStore, target, storeName, migrators));
		return temporaryStore;
	}

	/** Drops the waiting migrations and multi-store inputs that read the given temporary store. */
	private synchronized void discardPendingStore(IStore store) {
		// Compared by identity with the store returned by openMigratingStore.
		pendingMigrations.removeIf(migration -> migration.temporaryStore == store);
		// Removes a mapping whose value is this store. computeIfAbsent creates one temporary store
		// per name, so only one mapping can hold it.
		pendingMultiStoreInputs.values().remove(store);
	}

	/** Creates a temporary store, wrapping failures for use in lambdas. */
	private IStore createStoreUnchecked() {
		try {
			return storeFactory.create();
		} catch (StorageException e) {
			// computeIfAbsent cannot pass on checked exceptions, so callers see an
			// IllegalStateException instead of a StorageException.
			throw new IllegalStateException("Could not create temporary store: " + e.getMessage(), e);
		}
	}

	/** Applies a pointwise migrator to all entries of the input and writes them to the output. */
	private static void migratePointwise(IPointwiseStorageMigrator migrator, IStore input, IStore output)
			throws StorageException {
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				Pair<byte[], byte[]> migrated = migrator.migrate(key, value);
				// A null result drops the entry from the output.
				if (migrated != null) {
					output.put(migrated.getFirst(), migrated.getSecond());
				}
			}
		};
		// The empty prefix scans every entry of the input.
		input.scan(new byte[0], callback);
		// An exception caught inside the callback is thrown here after the scan.
		callback.throwCaughtException();
	}

	/** A store written to a temporary store, waiting to be migrated into its target. */
	private class PendingMigration {

		/** The temporary store holding the unmigrated data. */
		private final IStore temporaryStore;

		/** The storage system of the target store. */
		private final IStorageSystem target;

		/** The name of the target store. */
		private final String storeName;

		/** The migrators, ordered by version. */
		private final List<IStorageMigrator> migrators;

		/** Constructor. */
		private PendingMigration(IStore temporaryStore, IStorageSystem target, String storeName,
				List<IStorageMigrator> migrators) {
			this.temporaryStore = temporaryStore;
			this.target = target;
			this.storeName = storeName;
			this.migrators = migrators;
		}

		/** Runs the migrators one after the other; the last writes to the target store. */
		private void run() throws StorageException {
			IStore current = temporaryStore;
			for (int i = 0; i < migrators.size(); i++) {
				IStore output;
				// Only the last migrator writes to the target store; earlier ones chain through
				// new temporary stores. For example, three migrators use two intermediate stores.
				if (i == migrators.size() - 1) {
					output = target.openStore(storeName);
				} else {
					output = storeFactory.create();
				}
				IStorageMigrator migrator = migrators.get(i);
				if (migrator instanceof IBatchStorageMigrator) {
					((IBatchStorageMigrator) migrator).migrate(current, output, storeFactory);
				} else if (migrator instanceof IPointwiseStorageMigrator) {
					migratePointwise((IPointwiseStorageMigrator) migrator, current, output);
				} else {
					// A migrator of any other kind fails the flush at run time, not at
					// registration.
					throw new StorageException("Migrator " + migrator.getClass().getName() + " of store " + storeName
							+ " is neither pointwise nor batch migrator.");
				}
				current = output;
			}
		}
	}

	/** A storage system whose stores migrate the data written to them. */
	private class MigratingStorageSystem implements IStorageSystem {

		/** The storage system the migrated data ends up in. */
		private final IStorageSystem target;

		/** Whether this is the global storage system. */
		private final boolean global;

		/** The context of the migration. */
		private final IStorageMigrator.MigrationContext context;

		/** The opened stores by name. */
		private final Map<String, IStore> openedStores = new HashMap<>();

		/** Constructor. */
		private MigratingStorageSystem(IStorageSystem target, boolean global, IStorageMigrator.MigrationContext context) {
			this.target = target;
			this.global = global;
			this.context = context;
		}

		@Override
		public synchronized IStore openStore(String name) throws StorageException {
			IStore store = openedStores.get(name);
			// Repeated opens of a name return the same store, so each name gets at most one
			// pending migration per storage system.
			if (store == null) {
				store = openMigratingStore(target, global, name, context);
				openedStores.put(name, store);
			}
			return store;
		}

		@Override
		public Set<String> listStores() throws StorageException {
			// Lists the target's stores, so data still held in temporary stores before the flush
			// is not listed.
			return target.listStores();
		}

		@Override
		public synchronized void removeStore(String name) throws StorageException {
			// Dropping the pending migration keeps the flush from writing the removed store again.
			IStore removed = openedStores.remove(name);
			if (removed != null) {
				discardPendingStore(removed);
			}
			target.removeStore(name);
		}
	}

	/** Provides storage systems that migrate the data written to them. */
	public class SchemaAwareMigratedStorageSystemProvider {

		/** Provides the target storage systems. */
		private final IStorageSystemProvider storageSystemProvider;

		/** Provides the caches. */
		private final StorageCacheProvider cacheProvider;

		/** Constructor. */
		private SchemaAwareMigratedStorageSystemProvider(IStorageSystemProvider storageSystemProvider,
				StorageCacheProvider cacheProvider) {
			this.storageSystemProvider = storageSystemProvider;
			this.cacheProvider = cacheProvider;
		}

		/** Opens the global storage system. */
		public SchemaAwareStorageSystem openGlobalStorageSystem(IStorageMigrator.MigrationContext context)
				throws StorageException {
			IStorageSystem target = storageSystemProvider.openStorageSystem(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME);
			// Synchronized with the flush that reads these fields. Opening the global storage
			// system again replaces the target and the context used by multi-store migrations.
			synchronized (StorageMigrator.this) {
				globalTargetStorageSystem = target;
				globalContext = context;
			}
			return new SchemaAwareStorageSystem(new MigratingStorageSystem(target, true, context),
					cacheProvider.getCacheProvider(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME));
		}

		/** Opens the storage system of a project. */
		public SchemaAwareStorageSystem openProjectStorageSystem(String projectId,
				IStorageMigrator.MigrationContext context) throws StorageException {
			return new SchemaAwareStorageSystem(
					new MigratingStorageSystem(storageSystemProvider.openStorageSystem(projectId), false, context),
					cacheProvider.getCacheProvider(projectId));
		}
	}
}

package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the storage migrators, for stores of the global storage system and of project
 * storage systems.
 */
public class StorageMigrationRegistry {

	/** The registry of the program. */
	public static final StorageMigrationRegistry MELNEVO_INSTANCE = new StorageMigrationRegistry();

	/** Migrators of global stores, by store name. */
	private final Map<String, List<IStorageMigrator>> globalMigrators = new LinkedHashMap<>();

	/** Migrators of project stores, by store name. */
	private final Map<String, List<IStorageMigrator>> projectMigrators = new LinkedHashMap<>();

	/** Migrators of several global stores. */
	private final List<IMultiStoreMigrator> globalMultiStoreMigrators = new ArrayList<>();

	/** Registers a migrator of the global store of the given name. */
	public synchronized void registerGlobalMigrator(String storeName, IStorageMigrator migrator) {
		// Several migrators may share a store name; they are kept in registration order here and
		// are sorted by version only when read.
		globalMigrators.computeIfAbsent(storeName, name -> new ArrayList<>()).add(migrator);
	}

	/** Registers a migrator of the project stores of the given name. */
	public synchronized void registerProjectMigrator(String storeName, IStorageMigrator migrator) {
		projectMigrators.computeIfAbsent(storeName, name -> new ArrayList<>()).add(migrator);
	}

	/** Registers a migrator of several global stores. */
	public synchronized void registerGlobalMultiStoreMigrator(IMultiStoreMigrator migrator) {
		globalMultiStoreMigrators.add(migrator);
	}

	/** Returns the migrators of the store that apply to data of the given version, ordered by version. */
	public synchronized List<IStorageMigrator> getMigrators(boolean global, String storeName,
			EStorageSystemVersion sourceVersion) {
		Map<String, List<IStorageMigrator>> migrators = projectMigrators;
		if (global) {
			migrators = globalMigrators;
		}
		// A store without registered migrators yields an empty list, never null.
		return applicable(migrators.getOrDefault(storeName, Collections.emptyList()), sourceVersion);
	}

	/** Returns the multi-store migrators that apply to data of the given version, ordered by version. */
	public synchronized List<IMultiStoreMigrator> getGlobalMultiStoreMigrators(EStorageSystemVersion sourceVersion) {
		return applicable(globalMultiStoreMigrators, sourceVersion);
	}

	/** Returns the migrators to versions after the source version, ordered by version. */
	private static <T extends IStorageMigrator> List<T> applicable(List<T> migrators,
			EStorageSystemVersion sourceVersion) {
		// A fresh list is built on each call, so callers may remove entries without changing the
		// registry.
		List<T> result = new ArrayList<>();
		for (T migrator : migrators) {
			// Strictly after: a migrator whose version equals the source version is not returned,
			// since data of that version needs no migration to it.
			if (sourceVersion.isBefore(migrator.getVersion())) {
				result.add(migrator);
			}
		}
		// List.sort is stable, so migrators of the same version keep their registration order.
		result.sort(Comparator.comparing(IStorageMigrator::getVersion));
		return result;
	}
}

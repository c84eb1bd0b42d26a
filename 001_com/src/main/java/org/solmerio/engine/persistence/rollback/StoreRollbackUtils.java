package org.solmerio.engine.persistence.rollback;

import java.util.Map;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;

/**
 * Rolls back single stores to given timestamps per branch.
 */
public class StoreRollbackUtils {

	/**
	 * Removes all data newer than the timestamp of its branch from the store: branched stores lose
	 * the newer commits; indexes that are {@link IRollbackableIndex} remove the data themselves.
	 * Other stores are left unchanged.
	 */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, String storeName, IndexSchema schema,
			Map<String, Long> timestampByBranch) throws StorageException {
		SchemaEntry entry = schema.getEntry(storeName);
		if (entry == null) {
			throw new StorageException("Store " + storeName + " is not part of the schema.");
		}
		// A branched store is rolled back through its branching layer on the raw store. The early
		// return means its index class is never loaded or checked for IRollbackableIndex.
		if (entry.hasOption(EStorageOption.BRANCHED)) {
			new CommitLayeringBranchingLayer(storageSystem.openUnbranchedStore(storeName, entry))
					.performRollback(timestampByBranch);
			return;
		}
		// Loaded only for unbranched stores. An unknown class name fails with StorageException.
		Class<?> indexClass = loadClass(entry.getIndexClassName());
		// Index classes that are not IRollbackableIndex leave their store unchanged.
		if (IRollbackableIndex.class.isAssignableFrom(indexClass)) {
			IRollbackableIndex index = (IRollbackableIndex) SchemaAwareStorageSystem.createIndex(indexClass,
					storageSystem.openUnbranchedStore(storeName, entry));
			index.performRollback(timestampByBranch);
		}
	}

	/**
	 * Rolls back all stores of the schema (see {@link #performRollback}) except those with
	 * {@link EStorageOption#NO_ROLLBACK}, which only their own modifiers roll back.
	 */
	public static void performRollbackOfAllStores(SchemaAwareStorageSystem storageSystem, IndexSchema schema,
			Map<String, Long> timestampByBranch) throws StorageException {
		for (String storeName : schema.getEntryNames()) {
			// NO_ROLLBACK stores are skipped here and must be rolled back by their own modifiers.
			if (!schema.getEntry(storeName).hasOption(EStorageOption.NO_ROLLBACK)) {
				performRollback(storageSystem, storeName, schema, timestampByBranch);
			}
		}
	}

	private static Class<?> loadClass(String className) throws StorageException {
		try {
			// Prefers the context class loader and falls back to the loader of this class when
			// none is set.
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if (classLoader == null) {
				classLoader = StoreRollbackUtils.class.getClassLoader();
			}
			// Passing false skips static initialization, which the isAssignableFrom check does not
			// need.
			return Class.forName(className, false, classLoader);
		} catch (ClassNotFoundException e) {
			throw new StorageException("Index class " + className + " of the schema is unknown.", e);
		}
	}
}

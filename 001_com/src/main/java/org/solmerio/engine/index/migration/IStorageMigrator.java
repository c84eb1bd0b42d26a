package org.solmerio.engine.index.migration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Migrates stored data of the previous format to the format of {@link #getVersion()}. */
public interface IStorageMigrator {

	/** Returns the version whose format the migrator produces. */
	EStorageSystemVersion getVersion();

	/** Gives the migrator information on what is migrated, before it migrates. */
	default void setContext(MigrationContext context) {
		// most migrators need no context
	}

	/** Information on what is migrated, e.g. the configuration of the migrated project, by type. */
	class MigrationContext {

		/** The information by type. */
		private final Map<Class<?>, Object> entries = new HashMap<>();

		/** Adds an information, replacing one of the same type. */
		public void add(Serializable entry) {
			// Keyed by the entry's runtime class. A later entry of the same class replaces the
			// earlier one.
			entries.put(entry.getClass(), entry);
		}

		/** Returns the information of the given type or {@code null}. */
		public <T> T get(Class<T> type) {
			// Exact class lookup, so an entry of a subclass is not found by its supertype.
			return type.cast(entries.get(type));
		}
	}
}

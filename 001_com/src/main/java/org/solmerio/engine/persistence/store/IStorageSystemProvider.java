package org.solmerio.engine.persistence.store;

import java.util.Optional;
import java.util.Set;

/**
 * Provides named storage systems, e.g. one for the global data and one per project.
 */
public interface IStorageSystemProvider {

	/** Opens the storage system with the given name, creating it if needed. */
	IStorageSystem openStorageSystem(String name) throws StorageException;

	/** Returns the names of all storage systems known to this provider. */
	Set<String> listStorageSystems() throws StorageException;

	/** Removes the storage system with the given name and all its stores. */
	void removeStorageSystem(String name) throws StorageException;

	/**
	 * Returns this provider as the given capability interface (see package
	 * {@code org.solmerio.engine.persistence.store.capability}) if it supports it.
	 */
	default <T> Optional<T> getCapability(Class<T> capabilityClass) {
		// The capability is always the provider itself, never a wrapper. Providers that do not
		// implement the interface get an empty result.
		if (capabilityClass.isInstance(this)) {
			return Optional.of(capabilityClass.cast(this));
		}
		return Optional.empty();
	}
}

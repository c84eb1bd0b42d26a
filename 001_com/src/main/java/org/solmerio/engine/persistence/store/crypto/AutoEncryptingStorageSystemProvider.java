package org.solmerio.engine.persistence.store.crypto;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ValueTransformingStoreBase;

/**
 * Provider that encrypts the values of stores marked as encrypted in the schema of their storage
 * system before they reach the underlying provider, and decrypts encrypted values when reading
 * (of any store). Values that are already encrypted are stored as they are.
 */
public class AutoEncryptingStorageSystemProvider implements IStorageSystemProvider {

	/** The provider holding the data. */
	private final IStorageSystemProvider delegate;

	/** Constructor. */
	public AutoEncryptingStorageSystemProvider(IStorageSystemProvider delegate) {
		this.delegate = delegate;
	}

	@Override
	public IStorageSystem openStorageSystem(String name) throws StorageException {
		IStorageSystem storageSystem = delegate.openStorageSystem(name);
		return new IStorageSystem() {
			@Override
			public IStore openStore(String storeName) throws StorageException {
				IStore store = storageSystem.openStore(storeName);
				// The schema store is returned unwrapped, so its values are never encrypted. The
				// schema itself is read through the unwrapped system.
				if (SchemaAwareStorageSystem.SCHEMA_STORE_NAME.equals(storeName)) {
					return store;
				}
				// The schema is loaded on every openStore, so a changed option applies to stores
				// opened afterwards. A store without a schema entry is not encrypted.
				IndexSchema schema = SchemaAwareStorageSystem.loadSchema(storageSystem);
				return new AutoEncryptingStore(store,
						EncryptedStorageHandler.isEncrypted(schema.getEntry(storeName)));
			}

			@Override
			public Set<String> listStores() throws StorageException {
				return storageSystem.listStores();
			}

			@Override
			public void removeStore(String storeName) throws StorageException {
				storageSystem.removeStore(storeName);
			}
		};
	}

	@Override
	public Set<String> listStorageSystems() throws StorageException {
		return delegate.listStorageSystems();
	}

	@Override
	public void removeStorageSystem(String name) throws StorageException {
		delegate.removeStorageSystem(name);
	}

	/** Passes on the capabilities of the underlying provider, which hold the (encrypted) data as stored. */
	@Override
	public <T> Optional<T> getCapability(Class<T> capabilityClass) {
		return delegate.getCapability(capabilityClass);
	}

	/** Store encrypting written values if required and decrypting encrypted values read. */
	private static class AutoEncryptingStore extends ValueTransformingStoreBase {

		/** Whether values are encrypted when written. */
		private final boolean encrypt;

		private AutoEncryptingStore(IStore delegate, boolean encrypt) {
			super(delegate);
			this.encrypt = encrypt;
		}

		@Override
		protected byte[] encodeValue(byte[] value) throws StorageException {
			if (encrypt) {
				return EncryptedStorageHandler.encryptValue(value);
			}
			return value;
		}

		@Override
		protected byte[] decodeValue(byte[] value) throws StorageException {
			// Decryption ignores the encrypt flag: marked values are decrypted in any store, so
			// data stays readable after the option is turned off. Unmarked values pass through
			// unchanged.
			return EncryptedStorageHandler.decryptValue(value);
		}
	}
}

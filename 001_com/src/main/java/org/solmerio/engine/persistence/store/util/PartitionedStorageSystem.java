package org.solmerio.engine.persistence.store.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Storage system keeping all its stores as partitions of a single underlying store: the keys of
 * each store are prefixed with the UTF-8 store name and a zero byte.
 */
public abstract class PartitionedStorageSystem implements IStorageSystem {

	/** Returns the store holding all partitions. */
	protected abstract IStore getUnderlyingStore() throws StorageException;

	/** Returns the key prefix of the store. */
	private static byte[] partitionPrefix(String storeName) {
		byte[] name = storeName.getBytes(StandardCharsets.UTF_8);
		// The extra byte is zero, e.g. "ab" gives 61 62 00; so store "a" never matches keys of
		// store "ab".
		return Arrays.copyOf(name, name.length + 1);
	}

	@Override
	public IStore openStore(String name) throws StorageException {
		return new PrefixedStore(getUnderlyingStore(), partitionPrefix(name));
	}

	@Override
	public Set<String> listStores() throws StorageException {
		Set<String> names = new HashSet<>();
		getUnderlyingStore().scanKeys(new byte[0], (key, value) -> {
			int end = 0;
			// The store name is the bytes before the first zero.
			while (end < key.length && key[end] != 0) {
				end++;
			}
			String name = new String(key, 0, end, StandardCharsets.UTF_8);
			// The scan callback may run on several threads.
			synchronized (names) {
				names.add(name);
			}
		});
		return names;
	}

	@Override
	public void removeStore(String name) throws StorageException {
		getUnderlyingStore().removeByPrefix(partitionPrefix(name));
	}

	/** Partitioned storage system on a given store, e.g. a temporary one. */
	public static class SingleStoreBasedStorageSystem extends PartitionedStorageSystem {

		/** The store holding all partitions. */
		private final IStore store;

		/** Constructor. */
		public SingleStoreBasedStorageSystem(IStore store) {
			this.store = store;
		}

		@Override
		protected IStore getUnderlyingStore() {
			return store;
		}
	}
}

package org.solmerio.engine.persistence.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Provides the caches of all storage systems of an index layer. When the data of a storage system
 * changes, its caches are invalidated locally and, through the message broker, on all other nodes.
 */
public class StorageCacheProvider {

	/** Channel for invalidation messages; the message is the storage system name. */
	public static final String INVALIDATION_CHANNEL = "storage-cache-invalidation";

	/** The broker used to inform other nodes; null for a provider without distribution. */
	private final IMessageBroker messageBroker;

	/** Cache providers by storage system name. */
	private final Map<String, StorageSystemCacheProvider> providers = new ConcurrentHashMap<>();

	/** Constructor. The message broker may be null if no other node has to be informed. */
	public StorageCacheProvider(IMessageBroker messageBroker) {
		this.messageBroker = messageBroker;
		// The providers map already exists here, because field initializers run before the
		// constructor body, so a message arriving at once finds it.
		if (messageBroker != null) {
			messageBroker.registerListener(INVALIDATION_CHANNEL, this::invalidateLocally);
		}
	}

	/** Returns the cache provider for the storage system with the given name. */
	public StorageSystemCacheProvider getCacheProvider(String storageSystemName) {
		// Keeps one provider per name, and its invalidation callback is bound to that name.
		return providers.computeIfAbsent(storageSystemName,
				name -> new StorageSystemCacheProvider(() -> sendInvalidation(name)));
	}

	/** Invalidates the caches of all storage systems. */
	public void invalidateAll() {
		// Sends one message per known storage system; systems added in the meantime may or may not
		// be included.
		providers.keySet().forEach(this::sendInvalidation);
	}

	private void sendInvalidation(String storageSystemName) {
		// Without a broker, invalidation happens directly in the calling thread.
		if (messageBroker == null) {
			invalidateLocally(storageSystemName);
		} else {
			// the listener registered in the constructor also receives our own message
			messageBroker.sendMessage(INVALIDATION_CHANNEL, storageSystemName);
		}
	}

	private void invalidateLocally(String storageSystemName) {
		// Messages for storage systems never opened on this node are ignored.
		StorageSystemCacheProvider provider = providers.get(storageSystemName);
		if (provider != null) {
			provider.invalidateLocally();
		}
	}

	/**
	 * The caches of a single storage system. Caches are objects of classes with a public no-arg
	 * constructor, one per class.
	 */
	public static class StorageSystemCacheProvider {

		/** Called to spread an invalidation; it must call {@link #invalidateLocally()} eventually. */
		private final Runnable invalidation;

		/** Cache accesses by cache class. */
		private final Map<Class<?>, SynchronizedCacheAccess<?>> accesses = new ConcurrentHashMap<>();

		/** Constructor. */
		public StorageSystemCacheProvider(Runnable invalidation) {
			this.invalidation = invalidation;
		}

		/** Returns the access to the cache object of the given class. */
		@SuppressWarnings("unchecked")
		public <T> SynchronizedCacheAccess<T> getCacheAccess(Class<T> cacheClass) {
			// The cache object is not built here; the factory runs on the first access.
			return (SynchronizedCacheAccess<T>) accesses.computeIfAbsent(cacheClass,
					type -> new SynchronizedCacheAccess<>(() -> instantiate(cacheClass)));
		}

		/** Invalidates all caches of the storage system, also on other nodes. */
		public void invalidate() {
			invalidation.run();
		}

		/** Invalidates the caches of this node only. */
		public void invalidateLocally() {
			accesses.values().forEach(SynchronizedCacheAccess::invalidate);
		}

		private static <T> T instantiate(Class<T> cacheClass) {
			try {
				// Failures thrown by the constructor itself arrive as InvocationTargetException
				// and are wrapped the same way.
				return cacheClass.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cache class " + cacheClass.getName()
						+ " needs a public constructor without parameters.", e);
			}
		}
	}
}

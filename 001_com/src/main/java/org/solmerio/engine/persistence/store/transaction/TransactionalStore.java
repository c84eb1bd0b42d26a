package org.solmerio.engine.persistence.store.transaction;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Store of a {@link TransactionalStorageSystem}. Reads go to the underlying store until the first
 * write; then the content is copied to a temporary store, which takes all reads and writes until
 * the transaction is committed (copied back) or rolled back (dropped).
 */
public class TransactionalStore implements IStore {

	/** The store changes are committed to. */
	private final IStore underlying;

	/** Creates the temporary store. */
	private final IFactory<IStore, StorageException> temporaryStoreFactory;

	/** The temporary store holding the changed content, or null if nothing was written. */
	private IStore changed;

	/** Constructor. */
	public TransactionalStore(IStore underlying, IFactory<IStore, StorageException> temporaryStoreFactory) {
		this.underlying = underlying;
		this.temporaryStoreFactory = temporaryStoreFactory;
	}

	/** Returns the store reads go to. */
	private synchronized IStore reading() {
		if (changed != null) {
			return changed;
		}
		return underlying;
	}

	/** Returns the store writes go to, copying the content on first use. */
	private synchronized IStore writing() throws StorageException {
		// The first write copies the whole underlying content, so the cost grows with the store
		// size.
		if (changed == null) {
			IStore copy = temporaryStoreFactory.create();
			StorageUtils.copyStore(underlying, copy);
			// Set only after the copy has finished, so a failed copy leaves reads on the
			// underlying store.
			changed = copy;
		}
		return changed;
	}

	/** Replaces the content of the underlying store with the changed content, if any. */
	/* package */ synchronized boolean commit() throws StorageException {
		if (changed == null) {
			return false;
		}
		// Cleared first so that keys removed in the transaction are gone after the copy.
		StorageUtils.clearStore(underlying);
		StorageUtils.copyStore(changed, underlying);
		// Later reads go to the underlying store again, and the next write starts a fresh copy.
		changed = null;
		return true;
	}

	/** Drops all changes. */
	/* package */ synchronized void rollback() {
		// Reads fall back to the unchanged underlying store.
		changed = null;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		return reading().get(key);
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		return reading().get(keys);
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		writing().put(key, value);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		writing().put(keysValues);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		writing().remove(key);
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		writing().remove(keys);
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		reading().scan(prefix, callback);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		reading().scan(beginKey, endKey, callback);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		reading().scanKeys(prefix, callback);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		reading().scanKeys(beginKey, endKey, callback);
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		writing().removeByPrefix(prefix);
	}

	@Override
	public Lock obtainLock(String name) {
		// Locks come from the underlying store, so they are shared with users outside the
		// transaction.
		return underlying.obtainLock(name);
	}
}

/*
 * Forwards each IStore call unchanged to the store given at construction and returns its result,
 * so a subclass overrides only the calls it alters and inherits pass-through for the rest. The
 * wrapped store stays reachable through the protected field and its getter.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for stores that pass all calls on to another store. Subclasses override the calls
 * they change.
 */
public class DelegatingStore implements IStore {

	/** The store calls are passed to. */
	protected final IStore delegate;

	/** Constructor. */
	public DelegatingStore(IStore delegate) {
		// No null check here: a null delegate fails only on the first forwarded call, with a
		// NullPointerException.
		this.delegate = delegate;
	}

	/** Returns the store calls are passed to. */
	public IStore getDelegate() {
		// Returns only the directly wrapped store; with nested wrappers, each call peels off one
		// layer.
		return delegate;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		return delegate.get(key);
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		return delegate.get(keys);
	}

	/**
	 * Exceptions from the delegate propagate unchanged; nothing is caught or retried here.
	 */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		delegate.put(key, value);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		delegate.put(keysValues);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(key);
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		delegate.remove(keys);
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scan(prefix, callback);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scan(beginKey, endKey, callback);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(prefix, callback);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(beginKey, endKey, callback);
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		delegate.removeByPrefix(prefix);
	}

	@Override
	public Lock obtainLock(String name) {
		// Locks are not wrapped: callers get the delegate's own lock object, so wrappers around
		// one store share its locks.
		return delegate.obtainLock(name);
	}
}

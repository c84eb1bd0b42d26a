package org.solmerio.engine.persistence.index;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for indexes, which give typed access to the data of a single store.
 */
public abstract class IndexBase {

	/** The store holding the data of this index. */
	protected final IStore store;

	/** Constructor. */
	protected IndexBase(IStore store) {
		this.store = store;
	}

	/** Returns the name of this index, as its {@link Index} annotation gives it. */
	public String getName() {
		// Subclasses must carry @Index. Without it getAnnotation returns null and this throws
		// NullPointerException.
		return getClass().getAnnotation(Index.class).name();
	}

	/** Returns the store of this index. */
	public IStore getStore() {
		return store;
	}

	/** Runs the action while holding the store lock of the given name. */
	protected void runLocked(String lockName, ILockedAction action) throws StorageException {
		Lock lock = store.obtainLock(lockName);
		// The lock is taken before try, so unlock runs only for a lock that was actually acquired.
		lock.lock();
		try {
			action.run();
		} finally {
			// The lock is released even when the action throws.
			lock.unlock();
		}
	}

	/** Action run under a lock. */
	@FunctionalInterface
	protected interface ILockedAction {

		/** Runs the action. */
		void run() throws StorageException;
	}
}

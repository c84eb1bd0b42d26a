package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

/**
 * Provides named locks. All calls with the same name refer to the same lock (in a distributed
 * setup across all nodes).
 */
@FunctionalInterface
public interface ILockProvider {

	/** Returns the lock with the given name. */
	Lock obtainLock(String name);
}

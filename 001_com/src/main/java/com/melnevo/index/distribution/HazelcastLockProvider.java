package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * {@link ILockProvider} implementation using a Hazelcast {@link com.hazelcast.core.ILock}, wrapped so that retryable
 * failures are retried.
 */
public class HazelcastLockProvider implements ILockProvider {

	private final HazelcastInstance hazelcastInstance;

	public HazelcastLockProvider(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	@Override
	public Lock obtainLock(String name) {
		// Both fetching the lock and every later call on it go through the retry logic.
		return new HazelcastRetryHandlingLock(
				HazelcastRetryUtils.runHazelCastOperationWithRetryAndResult(() -> hazelcastInstance.getLock(name)));
	}
}

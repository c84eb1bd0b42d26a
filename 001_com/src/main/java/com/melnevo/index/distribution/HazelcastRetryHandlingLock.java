/*
 * Adapts a Hazelcast ILock to java.util.concurrent.locks.Lock by routing every call through
 * HazelcastRetryUtils. Calls that fail with a RetryableException are therefore retried with
 * growing delays instead of reaching the caller.
 */
package com.melnevo.index.distribution;

import com.hazelcast.core.ILock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class HazelcastRetryHandlingLock implements Lock {

	private final ILock lock;

	public HazelcastRetryHandlingLock(ILock lock) {
		this.lock = lock;
	}

	@Override
	public void lock() {
		HazelcastRetryUtils.runHazelCastOperationWithRetry(lock::lock);
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		// The retry helper is generic in the checked exception type, so InterruptedException still
		// propagates unchanged.
		HazelcastRetryUtils.runHazelCastOperationWithRetry(() -> lock.lockInterruptibly());
	}

	@Override
	public boolean tryLock() {
		return HazelcastRetryUtils.runHazelCastOperationWithRetryAndResult(lock::tryLock);
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		return HazelcastRetryUtils.runHazelCastOperationWithRetryAndResult(() -> lock.tryLock(time, unit));
	}

	@Override
	public void unlock() {
		HazelcastRetryUtils.runHazelCastOperationWithRetry(lock::unlock);
	}

	@Override
	public Condition newCondition() {
		return HazelcastRetryUtils.runHazelCastOperationWithRetryAndResult(lock::newCondition);
	}


}

package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;

import com.melnevo.index.repository.artifactory.ETimestampInterpretationFactory.ITimestampInterpretation;

/**
 * Decorates a timestamp interpretation by shifting each interpreted timestamp slightly into the future.
 */
public class TimestampAdjustmentDecorator implements ITimestampInterpretation {

	/**
	 * Number of milliseconds interpreted timestamps are adjusted forward in time.
	 */
	private static final int ASSUMED_REPLICATION_DELAY = 20;

	private final ITimestampInterpretation delegate;

	/**
	 * Wraps the given interpretation.
	 */
	public TimestampAdjustmentDecorator(ITimestampInterpretation delegate) {
		this.delegate = delegate;
	}

	@Override
	public Optional<Long> interpretTimestamp(String revision, String branch)
			throws RepositoryException {
		// An empty result stays empty; present values gain 20 ms, e.g. 1000 becomes 1020.
		return delegate.interpretTimestamp(revision, branch).map(timestamp -> timestamp + ASSUMED_REPLICATION_DELAY);
	}

	@Override
	public void close() {
		// Closing is forwarded so the wrapped repository or session is released.
		delegate.close();
	}
}

package com.melnevo.core.tfs;

import java.time.Duration;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;

/**
 * Timeout and retry behaviour for calls to a TFS/Azure DevOps server: each
 * request may take up to the timeout; a request that timed out is repeated up
 * to the number of retries, waiting the initial delay before the first retry
 * and doubling the delay for each further retry.
 */
public class TimeoutRetryPolicy {

	/** System property with the timeout in seconds. */
	public static final String TIMEOUT_SECONDS_PROPERTY = "com.melnevo.tfs.timeout";

	/** System property with the number of retries. */
	public static final String RETRIES_PROPERTY = "com.melnevo.tfs.retries";

	/** System property with the initial retry delay in seconds. */
	public static final String INITIAL_RETRY_DELAY_SECONDS_PROPERTY = "com.melnevo.tfs.retry-delay";

	/** Timeout in seconds used if the system property is not set. */
	private static final int DEFAULT_TIMEOUT_SECONDS = 120;

	/** Number of retries used if the system property is not set. */
	private static final int DEFAULT_RETRIES = 3;

	/** Initial retry delay in seconds used if the system property is not set. */
	private static final int DEFAULT_INITIAL_RETRY_DELAY_SECONDS = 5;

	/** The policy given by the system properties (or their defaults). */
	public static final TimeoutRetryPolicy SYSTEM_DEFAULT = new TimeoutRetryPolicy(
			Duration.ofSeconds(Integer.getInteger(TIMEOUT_SECONDS_PROPERTY, DEFAULT_TIMEOUT_SECONDS)),
			Integer.getInteger(RETRIES_PROPERTY, DEFAULT_RETRIES),
			Duration.ofSeconds(Integer.getInteger(INITIAL_RETRY_DELAY_SECONDS_PROPERTY,
					DEFAULT_INITIAL_RETRY_DELAY_SECONDS)));

	/** Timeout of a single request. */
	private final Duration timeout;

	/** How often a timed-out request is repeated. */
	private final int numberOfRetries;

	/** Delay before the first retry. */
	private final Duration initialRetryDelay;

	/** Constructor. */
	public TimeoutRetryPolicy(Duration timeout, int numberOfRetries, Duration initialRetryDelay) {
		this.timeout = timeout;
		// A negative number of retries becomes 0, so the request is sent once and never repeated.
		this.numberOfRetries = Math.max(0, numberOfRetries);
		this.initialRetryDelay = initialRetryDelay;
	}

	/** @see #timeout */
	public Duration getTimeout() {
		return timeout;
	}

	/** @see #numberOfRetries */
	public int getNumberOfRetries() {
		return numberOfRetries;
	}

	/** @see #initialRetryDelay */
	public Duration getInitialRetryDelay() {
		return initialRetryDelay;
	}

	/**
	 * Returns the delay before the given retry (1 for the first retry): the
	 * initial delay, doubled for each further retry.
	 */
	public Duration getRetryDelay(int retry) {
		// Doublings are capped at 20 so the shift cannot overflow, which limits the delay to
		// 1,048,576 times the initial delay. With 5 s, retries 1 to 3 wait 5, 10 and 20 s. A retry
		// of 0 or below waits the initial delay.
		int doublings = Math.min(Math.max(0, retry - 1), 20);
		return initialRetryDelay.multipliedBy(1L << doublings);
	}

	/** Returns whether the given retry (1 for the first retry) is still allowed. */
	public boolean isRetryAllowed(int retry) {
		// With 3 retries, retries 1 to 3 are allowed and the 4th is refused.
		return retry <= numberOfRetries;
	}

	/**
	 * Parameters of a processor that allow to override the
	 * {@link TimeoutRetryPolicy#SYSTEM_DEFAULT}.
	 */
	public static class TriggerParameters implements ISolmeRioParameterObject {

		/** Timeout in seconds; a value of 0 or below keeps the system default. */
		@ASolmeRioFieldParameter(parameter = "timeout", attribute = "seconds", optional = true, description = "Timeout of a single request in seconds.")
		public int timeoutSeconds = 0;

		/** Number of retries; a negative value keeps the system default. */
		@ASolmeRioFieldParameter(parameter = "retries", attribute = "count", optional = true, description = "How often a timed-out request is repeated.")
		public int numberOfRetries = -1;

		/** Initial retry delay in seconds; a negative value keeps the system default. */
		@ASolmeRioFieldParameter(parameter = "retry-delay", attribute = "seconds", optional = true, description = "Delay before the first retry in seconds, doubled for each further retry.")
		public int initialRetryDelaySeconds = -1;

		/** Creates the policy from the parameters, using the system default for each unset one. */
		public TimeoutRetryPolicy createRetryPolicy() {
			Duration timeout = SYSTEM_DEFAULT.getTimeout();
			// Only positive values override, so the default field value 0 keeps the system timeout
			// instead of becoming a zero timeout.
			if (timeoutSeconds > 0) {
				timeout = Duration.ofSeconds(timeoutSeconds);
			}
			int retries = SYSTEM_DEFAULT.getNumberOfRetries();
			// 0 is a valid override here and turns retries off.
			if (numberOfRetries >= 0) {
				retries = numberOfRetries;
			}
			Duration initialRetryDelay = SYSTEM_DEFAULT.getInitialRetryDelay();
			// A delay of 0 is allowed, so retries then follow immediately.
			if (initialRetryDelaySeconds >= 0) {
				initialRetryDelay = Duration.ofSeconds(initialRetryDelaySeconds);
			}
			return new TimeoutRetryPolicy(timeout, retries, initialRetryDelay);
		}
	}
}

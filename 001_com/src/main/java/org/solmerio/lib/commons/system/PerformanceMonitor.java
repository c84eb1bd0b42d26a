package org.solmerio.lib.commons.system;

/**
 * Measures the time from its creation until it is stopped.
 */
public final class PerformanceMonitor {

	/** The start time in nanoseconds. */
	private final long startNanos;

	/** The stop time in nanoseconds, or -1 while running. */
	private long stopNanos = -1;

	private PerformanceMonitor() {
		// nanoTime is used because it measures elapsed time and is not affected by changes to the
		// wall clock.
		startNanos = System.nanoTime();
	}

	/** Creates and starts a monitor. */
	public static PerformanceMonitor create() {
		return new PerformanceMonitor();
	}

	/** Stops the monitor (if running) and returns the measured milliseconds. */
	public long stop() {
		if (!isStopped()) {
			// Only the first stop records a time, so later calls return the same value.
			stopNanos = System.nanoTime();
		}
		return getMilliseconds();
	}

	/** Returns whether the monitor has been stopped. */
	public boolean isStopped() {
		return stopNanos >= 0;
	}

	/** Returns the milliseconds measured so far (until the stop, if stopped). */
	public long getMilliseconds() {
		long end = isStopped() ? stopNanos : System.nanoTime();
		// Integer division truncates. For example, 1,999,999 ns gives 1 ms.
		return (end - startNanos) / 1_000_000;
	}


	/** Returns the whole seconds measured so far (until the stop, if stopped). */
	public long getSeconds() {
		// The milliseconds are truncated again, so 1,999 ms gives 1 s.
		return getMilliseconds() / 1000;
	}
}

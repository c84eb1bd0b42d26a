package org.solmerio.lib.commons.concurrent;

/**
 * Static helpers for threads.
 */
public final class ThreadUtils {

	private ThreadUtils() {
		// static helpers only
	}

	/**
	 * Sleeps for the given milliseconds. If the thread is interrupted, it stops sleeping and keeps its
	 * interrupted flag.
	 */
	public static void sleep(long milliseconds) {
		try {
			// Catching InterruptedException clears the flag, which is why it is set again below.
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// Setting the flag again lets callers further up see the interruption.
			Thread.currentThread().interrupt();
		}
	}
}

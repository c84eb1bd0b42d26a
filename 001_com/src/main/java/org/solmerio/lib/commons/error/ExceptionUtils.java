package org.solmerio.lib.commons.error;

import java.util.Arrays;

/**
 * Static helpers for exceptions and errors.
 */
public final class ExceptionUtils {

	/** The number of stack frames kept by {@link #trimStackOverFlowTrace(StackOverflowError)}. */
	private static final int MAX_STACK_OVERFLOW_FRAMES = 100;

	private ExceptionUtils() {
		// static helpers only
	}

	/**
	 * Cuts the (usually very long and repetitive) stack trace of the error to its innermost frames, so that
	 * logging it stays readable.
	 */
	public static void trimStackOverFlowTrace(StackOverflowError error) {
		StackTraceElement[] stackTrace = error.getStackTrace();
		// Index 0 is the innermost frame, so copyOf keeps the 100 frames nearest the overflow. The
		// error is changed in place.
		if (stackTrace.length > MAX_STACK_OVERFLOW_FRAMES) {
			error.setStackTrace(Arrays.copyOf(stackTrace, MAX_STACK_OVERFLOW_FRAMES));
		}
	}
}

package com.melnevo.commons.utils;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * Pools equal strings, so that the many equal paths and names that are read from reports and stores share one
 * instance. Strings no longer used elsewhere are dropped from the pool.
 */
public class StringPool {

	/** The pool. */
	private static final Interner<String> POOL = Interners.newWeakInterner();

	/** Returns the pooled instance equal to the given string, or null for null. */
	public static String intern(String string) {
		// Null is answered here because Guava interners do not accept null.
		if (string == null) {
			return null;
		}
		// Returns the instance stored first among equal strings. The entry disappears once no
		// strong reference to that instance remains.
		return POOL.intern(string);
	}
}

package org.solmerio.lib.commons.collections;

import java.util.TreeMap;

/**
 * A map with string keys that ignores the case of the keys.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CaseInsensitiveMap() {
		// Keys differing only in case share one entry, which keeps the first spelling; null keys
		// throw.
		super(String.CASE_INSENSITIVE_ORDER);
	}
}

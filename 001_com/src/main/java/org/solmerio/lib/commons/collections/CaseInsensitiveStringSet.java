package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A set of strings that ignores case when comparing. It keeps the spelling of the first added variant of
 * each string, which {@link #get(String)} returns.
 */
public class CaseInsensitiveStringSet extends AbstractSet<String> {

	/** The stored strings by their lower-case form. */
	private final Map<String, String> strings = new LinkedHashMap<>();

	/** Constructor. */
	public CaseInsensitiveStringSet() {
		// empty set
	}

	/** Constructor holding the given strings. */
	public CaseInsensitiveStringSet(Collection<String> strings) {
		addAll(strings);
	}

	/** Normalizes the case of a string. */
	private static String normalize(Object string) {
		// Locale.ROOT keeps lower-casing independent of the default locale. Only String arguments
		// may reach here.
		return ((String) string).toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean add(String string) {
		// putIfAbsent keeps the first spelling, so adding "ABC" after "abc" returns false and
		// changes nothing.
		return strings.putIfAbsent(normalize(string), string) == null;
	}

	@Override
	public boolean contains(Object string) {
		// The instanceof test treats null and non-strings as absent instead of failing the cast.
		return string instanceof String && strings.containsKey(normalize(string));
	}

	@Override
	public boolean remove(Object string) {
		return string instanceof String && strings.remove(normalize(string)) != null;
	}

	/** Returns the stored spelling of the string, or null if the set does not contain it. */
	public String get(String string) {
		return strings.get(normalize(string));
	}

	@Override
	public Iterator<String> iterator() {
		// Iterates the stored spellings in insertion order. Its remove also removes from the set,
		// which AbstractSet's bulk removals rely on.
		return strings.values().iterator();
	}

	@Override
	public int size() {
		return strings.size();
	}
}

package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Counts occurrences of elements. Elements that were never counted have the value 0.
 */
public class CounterSet<E> implements Serializable, Iterable<Pair<E, Integer>> {

	private static final long serialVersionUID = 1L;

	/** The counts by element. */
	private final Map<E, Integer> counts = new LinkedHashMap<>();

	/** The sum of all counts. */
	private int total = 0;

	/** Constructor. */
	public CounterSet() {
		// empty counter
	}

	/** Constructor counting each element of the collection once per occurrence. */
	public CounterSet(Collection<? extends E> elements) {
		incAll(elements);
	}

	/** Constructor with a single element and its count. */
	public CounterSet(E element, int count) {
		inc(element, count);
	}

	/** Increments the element's count by one and returns the new count. */
	public int inc(E element) {
		return inc(element, 1);
	}

	/** Increments the element's count by the given amount and returns the new count. */
	public int inc(E element, int increment) {
		// Negative increments are allowed. An element stays counted even when its value falls to
		// zero or below.
		int newValue = getValue(element) + increment;
		counts.put(element, newValue);
		total += increment;
		return newValue;
	}

	/** Increments the count of each element of the collection by one. */
	public void incAll(Collection<? extends E> elements) {
		for (E element : elements) {
			inc(element);
		}
	}

	/** Adds the counts of the other counter to this one. */
	public void add(CounterSet<? extends E> other) {
		for (Map.Entry<? extends E, Integer> entry : other.counts.entrySet()) {
			inc(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the count of the element (0 if never counted). */
	public int getValue(E element) {
		Integer value = counts.get(element);
		if (value == null) {
			return 0;
		}
		return value;
	}

	/** Returns whether the element has been counted. */
	public boolean contains(E element) {
		return counts.containsKey(element);
	}

	/** Removes the element and its count. */
	public void remove(E element) {
		// Total is lowered by the removed count so it stays equal to the sum of the counts.
		Integer value = counts.remove(element);
		if (value != null) {
			total -= value;
		}
	}

	/** Removes the given elements and their counts. */
	public void removeAll(Collection<? extends E> elements) {
		for (E element : elements) {
			remove(element);
		}
	}

	/** Removes the elements for which the predicate on element and count holds. */
	public void removeIf(BiPredicate<? super E, Integer> predicate) {
		// Removal is done after the traversal, because changing the map inside forEach would
		// modify it during iteration.
		List<E> toRemove = new ArrayList<>();
		counts.forEach((element, count) -> {
			if (predicate.test(element, count)) {
				toRemove.add(element);
			}
		});
		removeAll(toRemove);
	}

	/** Returns the counted elements. */
	public UnmodifiableSet<E> getKeys() {
		return new UnmodifiableSet<>(counts.keySet());
	}

	/** Returns the counted elements, the most frequent first. */
	public List<E> getKeysByValueDescending() {
		List<E> result = new ArrayList<>(counts.keySet());
		// List.sort is stable, so elements with equal counts keep the order in which they were
		// first counted.
		result.sort(Comparator.comparing(this::getValue).reversed());
		return result;
	}

	/** Iterates the elements with their counts, in the order the elements were first counted. */
	@Override
	public Iterator<Pair<E, Integer>> iterator() {
		return counts.entrySet().stream().map(entry -> new Pair<>(entry.getKey(), entry.getValue())).iterator();
	}

	/** Returns the sum of all counts. */
	public int getTotal() {
		return total;
	}

	/** Returns a copy of the counts as a map. */
	public Map<E, Integer> toMap() {
		return new LinkedHashMap<>(counts);
	}

	/**
	 * Subtracts the counts of the second counter from the first and returns the first. Elements whose
	 * count drops to zero or below are removed.
	 */
	public static <E> CounterSet<E> removeSecondFromFirst(CounterSet<E> first, CounterSet<E> second) {
		for (Map.Entry<E, Integer> entry : second.counts.entrySet()) {
			// Elements missing from the first counter are skipped, so subtraction never creates
			// new entries with negative counts.
			if (!first.contains(entry.getKey())) {
				continue;
			}
			// For example, a count of 3 minus 5 gives -2, so the element is removed. Total drops
			// by 5 and then rises by 2, which leaves 3 less than before.
			int newValue = first.inc(entry.getKey(), -entry.getValue());
			if (newValue <= 0) {
				first.remove(entry.getKey());
			}
		}
		return first;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CounterSet)) {
			return false;
		}
		// Equality compares only the counts, because total is derived from them. Map equality
		// ignores insertion order.
		return counts.equals(((CounterSet<?>) other).counts);
	}

	@Override
	public int hashCode() {
		return counts.hashCode();
	}

	@Override
	public String toString() {
		return counts.toString();
	}
}

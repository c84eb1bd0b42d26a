package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A list of pairs that stores first and second elements in two parallel lists. Unlike a map, keys may
 * repeat and the order of insertion is kept.
 */
public class PairList<S, T> implements Iterable<Pair<S, T>>, Serializable {

	/**
	 * Invariant: both lists always have the same length, and index i of each forms pair i. Every
	 * mutator changes both lists.
	 */
	private static final long serialVersionUID = 1L;

	/** The first elements. */
	private final ArrayList<S> firstElements;

	/** The second elements. */
	private final ArrayList<T> secondElements;

	/** Constructor. */
	public PairList() {
		// The default capacity is 16 pairs.
		this(16);
	}

	/** Constructor with an initial capacity. */
	public PairList(int initialCapacity) {
		firstElements = new ArrayList<>(initialCapacity);
		secondElements = new ArrayList<>(initialCapacity);
	}

	/** Copy constructor. */
	public PairList(PairList<? extends S, ? extends T> other) {
		firstElements = new ArrayList<>(other.firstElements);
		secondElements = new ArrayList<>(other.secondElements);
	}

	/** Constructor holding the entries of the map in its iteration order. */
	public PairList(Map<? extends S, ? extends T> map) {
		this(map.size());
		// Pairs follow the map's iteration order; for a LinkedHashMap this is insertion order.
		map.forEach(this::add);
	}

	/** Constructor holding the given pairs. */
	public PairList(Collection<? extends ImmutablePair<? extends S, ? extends T>> pairs) {
		this(pairs.size());
		for (ImmutablePair<? extends S, ? extends T> pair : pairs) {
			add(pair.getFirst(), pair.getSecond());
		}
	}

	/** Returns an empty pair list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		// Capacity 0, so no backing array is allocated until the first add.
		return new PairList<>(0);
	}

	/** Returns a pair list holding the single given pair. */
	public static <S, T> PairList<S, T> from(S first, T second) {
		PairList<S, T> result = new PairList<>(1);
		result.add(first, second);
		return result;
	}

	/** Returns a pair list of the elements at equal positions of both lists, which must be equally long. */
	public static <S, T> PairList<S, T> zip(List<? extends S> firstValues, List<? extends T> secondValues) {
		// Checked before anything is copied, so unequal lists never produce a list of mismatched
		// pairs.
		if (firstValues.size() != secondValues.size()) {
			throw new IllegalArgumentException(
					"Lists differ in size: " + firstValues.size() + " vs. " + secondValues.size());
		}
		PairList<S, T> result = new PairList<>(firstValues.size());
		result.firstElements.addAll(firstValues);
		result.secondElements.addAll(secondValues);
		return result;
	}

	/** Returns a collector that gathers pairs into a pair list. */
	public static <S, T> Collector<ImmutablePair<? extends S, ? extends T>, ?, PairList<S, T>> toPairList() {
		// The combiner appends the second partial list to the first, which keeps encounter order
		// in parallel streams.
		return Collector.of(PairList<S, T>::new, (list, pair) -> list.add(pair.getFirst(), pair.getSecond()),
				(list1, list2) -> {
					list1.addAll(list2);
					return list1;
				});
	}

	/** Returns whether the list is empty. */
	public boolean isEmpty() {
		// Relies on the equal-length invariant, so the first list alone gives emptiness and size.
		return firstElements.isEmpty();
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstElements.size();
	}

	/** Adds a pair. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Adds the pair, if present. */
	public void addIfPresent(Optional<? extends ImmutablePair<? extends S, ? extends T>> pair) {
		pair.ifPresent(present -> add(present.getFirst(), present.getSecond()));
	}

	/** Adds all pairs of the other list. */
	public void addAll(PairList<? extends S, ? extends T> other) {
		firstElements.addAll(other.firstElements);
		secondElements.addAll(other.secondElements);
	}

	/** Removes all pairs. */
	public void clear() {
		firstElements.clear();
		secondElements.clear();
	}

	/** Removes the pair at the given index. */
	public void remove(int index) {
		firstElements.remove(index);
		secondElements.remove(index);
	}

	/** Removes all pairs whose first element is in the given collection. */
	public void removeAll(Collection<?> firstValues) {
		// Walks backwards so that removing index i does not shift the pairs not yet visited.
		for (int i = size() - 1; i >= 0; i--) {
			if (firstValues.contains(firstElements.get(i))) {
				remove(i);
			}
		}
	}

	/** Returns the first element at the given index. */
	public S getFirst(int index) {
		return firstElements.get(index);
	}

	/** Returns the second element at the given index. */
	public T getSecond(int index) {
		return secondElements.get(index);
	}



	/** Sets the second element at the given index. */
	public void setSecond(int index, T value) {
		secondElements.set(index, value);
	}

	/** Returns the index of the first pair whose first element equals the value, or empty if there is none. */
	public Optional<Integer> indexOfFirst(S value) {
		// Compares with equals and finds the first occurrence, since first elements may repeat.
		int index = firstElements.indexOf(value);
		if (index < 0) {
			return Optional.empty();
		}
		return Optional.of(index);
	}

	/** Returns the pair at the given index. */
	public Pair<S, T> get(int index) {
		// Returns a new Pair each time, so calling setSecond on it does not change this list.
		return new Pair<>(firstElements.get(index), secondElements.get(index));
	}

	/** Returns a new list of the first elements. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a new list of the second elements. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** Returns an unmodifiable view of the first elements. */
	public UnmodifiableList<S> getFirstList() {
		// This is a view, not a copy: later changes to this list show through it.
		return new UnmodifiableList<>(firstElements);
	}

	/** Returns an unmodifiable view of the second elements. */
	public UnmodifiableList<T> getSecondList() {
		return new UnmodifiableList<>(secondElements);
	}

	/** Calls the consumer for each pair. */
	public void forEach(BiConsumer<? super S, ? super T> consumer) {
		// size() is read on every pass, so pairs the consumer adds are visited as well.
		for (int i = 0; i < size(); i++) {
			consumer.accept(firstElements.get(i), secondElements.get(i));
		}
	}

	/** Returns whether any pair matches the predicate. */
	public boolean anyMatch(BiPredicate<? super S, ? super T> predicate) {
		for (int i = 0; i < size(); i++) {
			if (predicate.test(firstElements.get(i), secondElements.get(i))) {
				return true;
			}
		}
		return false;
	}

	/** Returns a new list of the pairs that match the predicate. */
	public PairList<S, T> filter(BiPredicate<? super S, ? super T> predicate) {
		PairList<S, T> result = new PairList<>();
		// The result has default capacity, because the number of matches is unknown.
		forEach((first, second) -> {
			if (predicate.test(first, second)) {
				result.add(first, second);
			}
		});
		return result;
	}

	/** Returns a new list with both elements of each pair mapped. */
	public <S2, T2> PairList<S2, T2> map(Function<? super S, ? extends S2> firstMapper,
			Function<? super T, ? extends T2> secondMapper) {
		PairList<S2, T2> result = new PairList<>(size());
		forEach((first, second) -> result.add(firstMapper.apply(first), secondMapper.apply(second)));
		return result;
	}


	/** Returns a new list with the first elements mapped. */
	public <S2> PairList<S2, T> mapFirst(Function<? super S, ? extends S2> mapper) {
		// Goes through map with the identity function, so every second element is kept unchanged.
		return map(mapper, Function.identity());
	}

	/** Returns a new list with the second elements mapped; the mapper may throw a checked exception. */
	public <T2, X extends Exception> PairList<S, T2> mapSecond(
			CollectionUtils.FunctionWithException<? super T, ? extends T2, X> mapper) throws X {
		PairList<S, T2> result = new PairList<>(size());
		// This is a plain loop rather than forEach, because a lambda cannot throw the checked
		// exception X.
		for (int i = 0; i < size(); i++) {
			result.add(getFirst(i), mapper.apply(getSecond(i)));
		}
		return result;
	}

	/** Sorts the pairs in place by the given comparator. */
	public void sort(Comparator<? super Pair<S, T>> comparator) {
		List<Pair<S, T>> pairs = new ArrayList<>(size());
		for (Pair<S, T> pair : this) {
			pairs.add(pair);
		}
		// List.sort is stable, so pairs that compare equal keep their relative order.
		pairs.sort(comparator);
		// The list is cleared only after sorting succeeds, so a comparator that throws leaves it
		// unchanged.
		clear();
		for (Pair<S, T> pair : pairs) {
			add(pair.getFirst(), pair.getSecond());
		}
	}

	/** Returns a map from first to second elements; for repeated first elements the last pair wins. */
	public Map<S, T> toMap() {
		// A LinkedHashMap keeps each key where it first appears: [(a,1),(b,2),(a,3)] gives {a=3,
		// b=2}.
		Map<S, T> result = new LinkedHashMap<>();
		forEach(result::put);
		return result;
	}

	/** Returns a stream of the pairs. */
	public Stream<Pair<S, T>> stream() {
		// Sequential stream over the iterator; the spliterator reports no size.
		return StreamSupport.stream(spliterator(), false);
	}


	@Override
	public Iterator<Pair<S, T>> iterator() {
		// This iterator has no remove, so Iterator's default remove throws
		// UnsupportedOperationException.
		return new Iterator<>() {

			private int index = 0;

			@Override
			public boolean hasNext() {
				// size() is read on each call, and changes to the list during iteration are not
				// detected.
				return index < size();
			}

			@Override
			public Pair<S, T> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				Pair<S, T> pair = get(index);
				index++;
				return pair;
			}
		};
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof PairList)) {
			return false;
		}
		PairList<?, ?> otherList = (PairList<?, ?>) other;
		// Order matters: [(a,1),(b,2)] and [(b,2),(a,1)] are not equal.
		return firstElements.equals(otherList.firstElements) && secondElements.equals(otherList.secondElements);
	}

	@Override
	public int hashCode() {
		return Objects.hash(firstElements, secondElements);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				result.append(", ");
			}
			result.append('(').append(firstElements.get(i)).append(',').append(secondElements.get(i)).append(')');
		}
		return result.append(']').toString();
	}
}

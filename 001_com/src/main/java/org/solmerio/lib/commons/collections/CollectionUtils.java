package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Static helpers for working with collections, maps and arrays.
 */
public final class CollectionUtils {

	private CollectionUtils() {
		// static helpers only
	}

	/** A consumer that may throw a checked exception. */
	@FunctionalInterface
	public interface ConsumerWithException<T, X extends Exception> {

		/** Performs the operation on the given argument. */
		void accept(T t) throws X;
	}

	/** A consumer that may throw two kinds of checked exceptions. */
	@FunctionalInterface
	public interface ConsumerWithTwoExceptions<T, X1 extends Exception, X2 extends Exception> {

		/** Performs the operation on the given argument. */
		void accept(T t) throws X1, X2;
	}

	/** A bi-consumer that may throw a checked exception. */
	@FunctionalInterface
	public interface BiConsumerWithException<S, T, X extends Exception> {

		/** Performs the operation on the given arguments. */
		void accept(S s, T t) throws X;
	}

	/** A bi-consumer that may throw two kinds of checked exceptions. */
	@FunctionalInterface
	public interface BiConsumerWithTwoExceptions<S, T, X1 extends Exception, X2 extends Exception> {

		/** Performs the operation on the given arguments. */
		void accept(S s, T t) throws X1, X2;
	}

	/** A function that may throw a checked exception. */
	@FunctionalInterface
	public interface FunctionWithException<T, R, X extends Exception> {

		/** Applies the function to the given argument. */
		R apply(T t) throws X;
	}

	/** A bi-function that may throw a checked exception. */
	@FunctionalInterface
	public interface BiFunctionWithException<S, T, R, X extends Exception> {

		/** Applies the function to the given arguments. */
		R apply(S s, T t) throws X;
	}

	/** A predicate that may throw a checked exception. */
	@FunctionalInterface
	public interface PredicateWithException<T, X extends Exception> {

		/** Evaluates the predicate on the given argument. */
		boolean test(T t) throws X;
	}

	/** Returns a list of the results of applying the mapper to each element. */
	public static <S, T> List<T> map(Collection<S> collection, Function<? super S, ? extends T> mapper) {
		List<T> result = new ArrayList<>(collection.size());
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a list of the results of applying the mapper to each array element. */
	public static <S, T> List<T> map(S[] array, Function<? super S, ? extends T> mapper) {
		return map(Arrays.asList(array), mapper);
	}

	/** Returns a map with the same keys and the mapped values. */
	public static <K, S, T> Map<K, T> map(Map<K, S> map, Function<? super S, ? extends T> mapper) {
		// A HashMap does not keep the iteration order of the input map.
		Map<K, T> result = new HashMap<>(map.size());
		map.forEach((key, value) -> result.put(key, mapper.apply(value)));
		return result;
	}

	/** Returns a list of the results of applying the (throwing) mapper to each element. */
	public static <S, T, X extends Exception> List<T> mapWithException(Collection<S> collection,
			FunctionWithException<? super S, ? extends T, ? extends X> mapper) throws X {
		List<T> result = new ArrayList<>(collection.size());
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns the set of the results of applying the mapper to each element. */
	public static <S, T> Set<T> mapToSet(Collection<S> collection, Function<? super S, ? extends T> mapper) {
		// A HashSet does not keep element order. mapDistinct keeps first-occurrence order.
		Set<T> result = new HashSet<>();
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns the mapped elements without duplicates, in order of first occurrence. */
	public static <S, T> List<T> mapDistinct(Collection<S> collection, Function<? super S, ? extends T> mapper) {
		Set<T> result = new LinkedHashSet<>();
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		// Copying the LinkedHashSet keeps each value at the position where it first occurred.
		return new ArrayList<>(result);
	}

	/** Returns a list of the elements that the predicate accepts. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a list of the elements that the (throwing) predicate accepts. */
	public static <T, X extends Exception> List<T> filterWithException(Collection<T> collection,
			PredicateWithException<? super T, ? extends X> filter) throws X {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a set of the elements that the predicate accepts. */
	public static <T> Set<T> filterToSet(Collection<T> collection, Predicate<? super T> filter) {
		Set<T> result = new HashSet<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Filters the collection and maps the accepted elements. */
	public static <S, T> List<T> filterAndMap(Collection<S> collection, Predicate<? super S> filter,
			Function<? super S, ? extends T> mapper) {
		List<T> result = new ArrayList<>();
		for (S element : collection) {
			if (filter.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Returns a list of the non-null elements. */
	public static <T> List<T> filterNullEntries(Collection<T> collection) {
		return filter(collection, element -> element != null);
	}

	/** Returns whether any element matches the predicate. */
	public static <T> boolean anyMatch(Collection<T> collection, Predicate<? super T> predicate) {
		for (T element : collection) {
			if (predicate.test(element)) {
				return true;
			}
		}
		return false;
	}

	/** Returns a predicate on map entries that tests the entry's key. */
	public static <K, V> Predicate<Map.Entry<K, V>> onKey(Predicate<? super K> keyPredicate) {
		return entry -> keyPredicate.test(entry.getKey());
	}

	/** Returns a consumer that does nothing. */
	public static <T> Consumer<T> emptyConsumer() {
		return element -> {
			// intentionally ignores the element
		};
	}

	/** Returns a sorted copy of the collection. */
	public static <T extends Comparable<? super T>> ArrayList<T> sort(Collection<T> collection) {
		ArrayList<T> result = new ArrayList<>(collection);
		Collections.sort(result);
		return result;
	}

	/** Returns a copy of the collection sorted by the given comparator. */
	public static <T> ArrayList<T> sort(Collection<T> collection, Comparator<? super T> comparator) {
		ArrayList<T> result = new ArrayList<>(collection);
		result.sort(comparator);
		return result;
	}

	/** Sorts the pair list in place by its first elements. */
	public static <S extends Comparable<? super S>, T> void sortByFirst(PairList<S, T> list) {
		list.sort(Comparator.comparing(ImmutablePair::getFirst));
	}

	/** Returns an unmodifiable view of the list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Returns an unmodifiable view of the set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Returns an unmodifiable view of the map. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<K, V> map) {
		return new UnmodifiableMap<>(map);
	}

	/** Returns an unmodifiable view of the collection. */
	public static <T> UnmodifiableCollection<T> asUnmodifiable(Collection<T> collection) {
		return new UnmodifiableCollection<>(collection);
	}

	/** Returns an empty unmodifiable list. */
	public static <T> UnmodifiableList<T> emptyList() {
		// The wrapped empty list accepts no additions.
		return new UnmodifiableList<>(Collections.emptyList());
	}

	/** Returns an empty unmodifiable set. */
	public static <T> UnmodifiableSet<T> emptySet() {
		return new UnmodifiableSet<>(Collections.emptySet());
	}

	/** Returns an empty unmodifiable map. */
	public static <K, V> UnmodifiableMap<K, V> emptyMap() {
		return new UnmodifiableMap<>(Collections.emptyMap());
	}

	/** Returns the list, or an empty list if it is null. */
	public static <T> List<T> emptyIfNull(List<T> list) {
		if (list == null) {
			return emptyList();
		}
		return list;
	}

	/** Returns the set, or an empty set if it is null. */
	public static <T> Set<T> emptyIfNull(Set<T> set) {
		if (set == null) {
			return emptySet();
		}
		return set;
	}

	/** Returns the collection, or an empty collection if it is null. */
	public static <T> Collection<T> emptyIfNull(Collection<T> collection) {
		if (collection == null) {
			// A null collection gets an empty list.
			return emptyList();
		}
		return collection;
	}

	/** Returns the map, or an empty map if it is null. */
	public static <K, V> Map<K, V> emptyIfNull(Map<K, V> map) {
		if (map == null) {
			return emptyMap();
		}
		return map;
	}

	/** Returns the value, or the supplier's (empty) value if it is null. */
	public static <T> T emptyIfNull(T value, Supplier<? extends T> emptySupplier) {
		if (value == null) {
			return emptySupplier.get();
		}
		return value;
	}

	/** Returns whether the collection is null or empty. */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns whether the map is null or empty. */
	public static boolean isNullOrEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** Returns whether the array is null or empty. */
	public static <T> boolean isNullOrEmpty(T[] array) {
		return array == null || array.length == 0;
	}

	/** Returns a hash set holding the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Returns a hash set holding the elements of the collection. */
	public static <T> HashSet<T> asHashSet(Collection<? extends T> collection) {
		return new HashSet<>(collection);
	}

	/** Returns a map holding the given pairs as entries. */
	@SafeVarargs
	public static <K, V> Map<K, V> asMap(ImmutablePair<? extends K, ? extends V>... pairs) {
		Map<K, V> result = new HashMap<>();
		for (ImmutablePair<? extends K, ? extends V> pair : pairs) {
			// When keys are equal, the later pair overwrites the earlier one.
			result.put(pair.getFirst(), pair.getSecond());
		}
		return result;
	}

	/** Returns a map from the keys to the values at the same positions. Both lists must be equally long. */
	public static <K, V> Map<K, V> zipAsMap(List<K> keys, List<V> values) {
		// The sizes are checked before anything is put, so a mismatch never leaves a partial map.
		// When keys are equal, the later position wins.
		if (keys.size() != values.size()) {
			throw new IllegalArgumentException(
					"Keys and values differ in size: " + keys.size() + " vs. " + values.size());
		}
		Map<K, V> result = new HashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			result.put(keys.get(i), values.get(i));
		}
		return result;
	}

	/** Returns the set of the string representations of the elements. */
	public static Set<String> toStringSet(Collection<?> collection) {
		Set<String> result = new HashSet<>();
		for (Object element : collection) {
			// A null element becomes the string "null".
			result.add(String.valueOf(element));
		}
		return result;
	}

	/** Returns an array of the given element type holding the collection's elements. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> collection, Class<T> type) {
		// Array.newInstance gives the array the runtime component type, which makes the unchecked
		// cast valid. Presizing lets toArray fill this array instead of allocating another.
		T[] result = (T[]) Array.newInstance(type, collection.size());
		return collection.toArray(result);
	}

	/** Returns a shallow copy of the array, or null for null. */
	public static <T> T[] copyArray(T[] array) {
		if (array == null) {
			return null;
		}
		return Arrays.copyOf(array, array.length);
	}

	/** Returns the union of the collections as a new set. */
	@SafeVarargs
	public static <T> HashSet<T> unionSet(Collection<? extends T> first, Collection<? extends T>... others) {
		HashSet<T> result = new HashSet<>(first);
		for (Collection<? extends T> collection : others) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the union of all given collections as a new set. */
	public static <T> HashSet<T> unionSetAll(Collection<? extends Collection<? extends T>> collections) {
		HashSet<T> result = new HashSet<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the concatenation of the collections as a new list. */
	@SafeVarargs
	public static <T> List<T> unionList(Collection<? extends T>... collections) {
		List<T> result = new ArrayList<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the elements that all collections have in common as a new set. */
	@SafeVarargs
	public static <T> HashSet<T> intersectionSet(Collection<T>... collections) {
		HashSet<T> result = new HashSet<>();
		// With no collections the result is empty.
		if (collections.length == 0) {
			return result;
		}
		result.addAll(collections[0]);
		for (int i = 1; i < collections.length; i++) {
			result.retainAll(collections[i]);
		}
		return result;
	}

	/** Returns the elements of the first collection that are in none of the others as a new set. */
	public static <T> HashSet<T> differenceSet(Collection<T> collection, Collection<?>... toRemove) {
		HashSet<T> result = new HashSet<>(collection);
		for (Collection<?> other : toRemove) {
			result.removeAll(other);
		}
		return result;
	}

	/** Returns the elements of the first collection that are not in the second as a new set. */
	public static <T> Set<T> subtract(Collection<T> collection, Collection<?> toRemove) {
		return differenceSet(collection, toRemove);
	}

	/** Returns the elements that occur more than once in the collection. */
	public static <T> Set<T> getDuplicates(Collection<T> collection) {
		Set<T> seen = new HashSet<>();
		Set<T> duplicates = new HashSet<>();
		for (T element : collection) {
			// Set.add returns false for an element already seen. An element occurring three times
			// is still reported once.
			if (!seen.add(element)) {
				duplicates.add(element);
			}
		}
		return duplicates;
	}

	/** Returns the last element of the list, or null if it is empty. */
	public static <T> T getLast(List<T> list) {
		if (list.isEmpty()) {
			return null;
		}
		return list.get(list.size() - 1);
	}

	/** Returns all but the first element of the list (empty for an empty list). */
	public static <T> List<T> getRest(List<T> list) {
		if (list.isEmpty()) {
			return new ArrayList<>();
		}
		// Copying the subList makes the result independent of the source list.
		return new ArrayList<>(list.subList(1, list.size()));
	}

	/** Returns some element of the collection, or null if it is empty. */
	public static <T> T getAny(Iterable<T> iterable) {
		Iterator<T> iterator = iterable.iterator();
		if (!iterator.hasNext()) {
			return null;
		}
		return iterator.next();
	}

	/** Returns the indices of the null elements of the list. */
	public static List<Integer> getNullIndices(List<?> list) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == null) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the elements of the list at the given indices. */
	public static <T> List<T> getIndices(List<T> list, List<Integer> indices) {
		List<T> result = new ArrayList<>(indices.size());
		for (int index : indices) {
			result.add(list.get(index));
		}
		return result;
	}

	/** Removes the elements at the given indices from the list. */
	public static void removeIndicesFrom(List<?> list, Set<Integer> indices) {
		List<Integer> sorted = new ArrayList<>(indices);
		// Removing from the highest index down keeps the indices still to be removed valid,
		// because each removal shifts only later elements. For example, removing {1, 3} from [a,
		// b, c, d] removes 3 and then 1, which leaves [a, c].
		sorted.sort(Comparator.reverseOrder());
		for (int index : sorted) {
			// Unboxing to int selects List.remove(int), which removes by position rather than by
			// value.
			list.remove(index);
		}
	}

	/** Calls the consumer for the elements at equal positions of both collections, which must be equally long. */
	public static <S, T> void forEach(Collection<S> first, Collection<T> second, BiConsumer<? super S, ? super T> consumer) {
		// The sizes are checked before the consumer is called, so a mismatch throws before any
		// element is processed.
		checkSameSize(first, second);
		Iterator<T> secondIterator = second.iterator();
		for (S element : first) {
			consumer.accept(element, secondIterator.next());
		}
	}

	/** Calls the (throwing) consumer for the elements at equal positions of both equally long collections. */
	public static <S, T, X extends Exception> void forEachWithException(Collection<S> first, Collection<T> second,
			BiConsumerWithException<? super S, ? super T, ? extends X> consumer) throws X {
		checkSameSize(first, second);
		Iterator<T> secondIterator = second.iterator();
		for (S element : first) {
			consumer.accept(element, secondIterator.next());
		}
	}

	private static void checkSameSize(Collection<?> first, Collection<?> second) {
		if (first.size() != second.size()) {
			throw new IllegalArgumentException(
					"Collections differ in size: " + first.size() + " vs. " + second.size());
		}
	}

	/** Returns a comparator that compares lists element-wise, a shorter prefix coming first. */
	public static <T extends Comparable<? super T>> Comparator<List<T>> getListComparator() {
		return (list1, list2) -> {
			int size = Math.min(list1.size(), list2.size());
			for (int i = 0; i < size; i++) {
				int result = list1.get(i).compareTo(list2.get(i));
				if (result != 0) {
					return result;
				}
			}
			// When one list is a prefix of the other, the shorter list sorts first. For example,
			// [1, 2] sorts before [1, 2, 0].
			return Integer.compare(list1.size(), list2.size());
		};
	}

	/** Returns a comparator that compares pairs by their first, then by their second element. */
	public static <S extends Comparable<? super S>, T extends Comparable<? super T>> Comparator<ImmutablePair<S, T>> getPairComparator() {
		// The explicit type arguments let the compiler infer the pair type through the chained
		// thenComparing call.
		return Comparator.<ImmutablePair<S, T>, S> comparing(ImmutablePair::getFirst)
				.thenComparing(ImmutablePair::getSecond);
	}

	/**
	 * Sorts the nodes topologically so that each node comes after the nodes it points to (its successors),
	 * considering only edges between the given nodes. Where cycles prevent an order, a node of a cycle (the
	 * first in input order) is dropped until the rest can be ordered. Returns the sorted nodes and the set of
	 * dropped nodes.
	 *
	 * @param predecessors
	 *            gives the nodes pointing to a node (may return null for none)
	 * @param successors
	 *            gives the nodes a node points to (may return null for none)
	 */
	public static <T> Pair<List<T>, Set<T>> topSortRemoveCycles(List<T> nodes,
			Function<T, ? extends Collection<T>> predecessors, Function<T, ? extends Collection<T>> successors) {
		// The LinkedHashSet drops duplicate nodes and fixes the iteration order. That order
		// decides which cycle node is dropped and which node wins when several are ready.
		Set<T> nodeSet = new LinkedHashSet<>(nodes);
		Map<T, Integer> openSuccessors = new LinkedHashMap<>();
		Deque<T> ready = new ArrayDeque<>();
		for (T node : nodeSet) {
			int count = 0;
			// Successors are deduplicated, and self loops and nodes outside the set are skipped.
			// This keeps the count equal to the number of decrements release can make for this
			// node.
			for (T successor : new LinkedHashSet<>(emptyIfNull(successors.apply(node)))) {
				if (nodeSet.contains(successor) && !successor.equals(node)) {
					count++;
				}
			}
			openSuccessors.put(node, count);
			if (count == 0) {
				ready.add(node);
			}
		}

		List<T> sorted = new ArrayList<>();
		Set<T> dropped = new LinkedHashSet<>();
		Set<T> done = new HashSet<>();
		// Each node ends either in sorted or in dropped, and both paths mark it done, so the loop
		// ends after every node is handled.
		while (done.size() < nodeSet.size()) {
			if (ready.isEmpty()) {
				// A node can have no remaining successors while its counter is still above zero,
				// because release only counts edges that the predecessor function reports.
				// Recomputing from the successors catches that case before any node is dropped.
				T unblocked = findFirstNodeWithoutRemainingSuccessors(nodeSet, done, successors);
				if (unblocked != null) {
					ready.add(unblocked);
					continue;
				}
				// Here every node that is not done has a successor that is not done, so the
				// remaining nodes contain a cycle. The dropped node is marked done without being
				// sorted, which releases its predecessors.
				T toDrop = findFirstNodeOnCycle(nodeSet, done, successors);
				dropped.add(toDrop);
				release(toDrop, predecessors, successors, nodeSet, openSuccessors, done, ready);
				continue;
			}
			T node = ready.poll();
			// A node can be queued twice, once by the fallback above and once when its counter
			// reaches zero, so the second entry is skipped.
			if (done.contains(node)) {
				continue;
			}
			sorted.add(node);
			release(node, predecessors, successors, nodeSet, openSuccessors, done, ready);
		}
		return new Pair<>(sorted, dropped);
	}

	/**
	 * Marks the node as done and makes predecessors without open successors ready. Predecessors that do not
	 * list the node as successor are ignored.
	 */
	private static <T> void release(T node, Function<T, ? extends Collection<T>> predecessors,
			Function<T, ? extends Collection<T>> successors, Set<T> nodeSet, Map<T, Integer> openSuccessors,
			Set<T> done, Deque<T> ready) {
		done.add(node);
		// Predecessors are deduplicated so each edge lowers a counter only once.
		for (T predecessor : new LinkedHashSet<>(emptyIfNull(predecessors.apply(node)))) {
			if (!nodeSet.contains(predecessor) || done.contains(predecessor) || predecessor.equals(node)
					|| !emptyIfNull(successors.apply(predecessor)).contains(node)) {
				continue;
			}
			// The key is present because every node of nodeSet got a count in the first pass.
			int remaining = openSuccessors.get(predecessor) - 1;
			openSuccessors.put(predecessor, remaining);
			if (remaining == 0) {
				ready.add(predecessor);
			}
		}
	}

	/** Returns the first node that is not done and has no successors left to be done, or null. */
	private static <T> T findFirstNodeWithoutRemainingSuccessors(Set<T> nodeSet, Set<T> done,
			Function<T, ? extends Collection<T>> successors) {
		for (T node : nodeSet) {
			if (!done.contains(node) && remainingSuccessors(node, nodeSet, done, successors).isEmpty()) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Returns the first node (in the order of the node set) that is not done and lies on a cycle of the
	 * remaining nodes, i.e. belongs to a strongly connected component of more than one node (Tarjan's
	 * algorithm, iterative).
	 */
	private static <T> T findFirstNodeOnCycle(Set<T> nodeSet, Set<T> done,
			Function<T, ? extends Collection<T>> successors) {
		// Done nodes and their edges are ignored, so the components are those of the graph still
		// to be ordered.
		Map<T, Integer> index = new HashMap<>();
		Map<T, Integer> lowLink = new HashMap<>();
		Deque<T> stack = new ArrayDeque<>();
		Set<T> onStack = new HashSet<>();
		Set<T> onCycle = new HashSet<>();
		int counter = 0;
		for (T start : nodeSet) {
			if (done.contains(start) || index.containsKey(start)) {
				continue;
			}
			// An explicit frame stack replaces recursion so deep graphs cannot overflow the call
			// stack. Each frame holds a node and the iterator over its remaining successors.
			Deque<Pair<T, Iterator<T>>> callStack = new ArrayDeque<>();
			index.put(start, counter);
			lowLink.put(start, counter);
			counter++;
			stack.push(start);
			onStack.add(start);
			callStack.push(new Pair<>(start, remainingSuccessors(start, nodeSet, done, successors).iterator()));
			while (!callStack.isEmpty()) {
				Pair<T, Iterator<T>> frame = callStack.peek();
				T node = frame.getFirst();
				if (frame.getSecond().hasNext()) {
					T successor = frame.getSecond().next();
					// An unvisited successor gets the next index and its own frame, which stands
					// for the recursive call.
					if (!index.containsKey(successor)) {
						index.put(successor, counter);
						lowLink.put(successor, counter);
						counter++;
						stack.push(successor);
						onStack.add(successor);
						callStack.push(new Pair<>(successor,
								remainingSuccessors(successor, nodeSet, done, successors).iterator()));
					} else if (onStack.contains(successor)) {
						// A successor that is still on the stack belongs to the current component,
						// so its index can lower this node's low link.
						lowLink.put(node, Math.min(lowLink.get(node), index.get(successor)));
					}
					continue;
				}
				// The node's successors are exhausted. Passing its low link to the parent stands
				// for returning from the recursive call.
				callStack.pop();
				if (!callStack.isEmpty()) {
					T parent = callStack.peek().getFirst();
					lowLink.put(parent, Math.min(lowLink.get(parent), lowLink.get(node)));
				}
				// A node whose low link equals its index is the root of a component, whose members
				// lie above it on the stack.
				if (lowLink.get(node).equals(index.get(node))) {
					List<T> component = new ArrayList<>();
					T member;
					do {
						member = stack.pop();
						onStack.remove(member);
						component.add(member);
					} while (!member.equals(node));
					// Single nodes form no cycle because self loops are excluded from the
					// remaining successors.
					if (component.size() > 1) {
						onCycle.addAll(component);
					}
				}
			}
		}
		// The first cycle node is chosen in node set order, so the result does not depend on the
		// traversal order.
		for (T node : nodeSet) {
			if (onCycle.contains(node)) {
				return node;
			}
		}
		// The caller only gets here when every remaining node has a remaining successor, and in a
		// finite graph that always forms a cycle.
		throw new IllegalStateException("No order possible, but no cycle found among " + nodeSet);
	}

	/** Returns the successors of the node among the given nodes that are not done (self loops excluded). */
	private static <T> List<T> remainingSuccessors(T node, Set<T> nodeSet, Set<T> done,
			Function<T, ? extends Collection<T>> successors) {
		List<T> result = new ArrayList<>();
		// Deduplicating with a LinkedHashSet keeps the order the successor function gives, so the
		// traversal is repeatable.
		for (T successor : new LinkedHashSet<>(emptyIfNull(successors.apply(node)))) {
			if (nodeSet.contains(successor) && !done.contains(successor) && !successor.equals(node)) {
				result.add(successor);
			}
		}
		return result;
	}
}

package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** All external analysis results of one element, grouped by the type of result. */
public class ExternalAnalysisResults implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The results by the name of their class. */
	private final Map<String, List<ExternalAnalysisResult<?>>> results = new LinkedHashMap<>();

	/** Adds a result. */
	public void addResult(ExternalAnalysisResult<?> result) {
		// Keyed by the exact runtime class, so a subclass instance is filed under its own name.
		// getByType with its superclass does not find it. Types keep the order in which they were
		// first added.
		results.computeIfAbsent(result.getClass().getName(), key -> new ArrayList<>()).add(result);
	}

	/** Returns the results of the given type. */
	public <T extends ExternalAnalysisResult<?>> List<T> getByType(Class<T> type) {
		List<T> typedResults = new ArrayList<>();
		// An unknown type yields an empty list. The list returned is a new one, so changing it
		// leaves the stored results untouched.
		for (ExternalAnalysisResult<?> result : results.getOrDefault(type.getName(), new ArrayList<>())) {
			typedResults.add(type.cast(result));
		}
		return typedResults;
	}

	/** Replaces all results of the given type by the single result the merge function folds them into. */
	public <T extends ExternalAnalysisResult<?>> void mergeResultsOfType(Class<T> type, BinaryOperator<T> merge) {
		List<T> typedResults = getByType(type);
		// With zero or one result there is nothing to fold, and the stored list is left as it is.
		if (typedResults.size() < 2) {
			return;
		}
		// Left fold in insertion order: results a, b, c become merge(merge(a, b), c).
		T merged = typedResults.get(0);
		for (int i = 1; i < typedResults.size(); i++) {
			merged = merge.apply(merged, typedResults.get(i));
		}
		List<ExternalAnalysisResult<?>> mergedList = new ArrayList<>();
		mergedList.add(merged);
		// Replacing the value keeps the key's original position in the LinkedHashMap.
		results.put(type.getName(), mergedList);
	}

	/** Runs the action on each result of the given type. */
	public <T extends ExternalAnalysisResult<?>> void executeOnType(Class<T> type, Consumer<T> action) {
		getByType(type).forEach(action);
	}

	/** Removes the results of the given type that match the predicate. */
	public <T extends ExternalAnalysisResult<?>> void removeIfType(Class<T> type, Predicate<T> predicate) {
		// This works on the stored list itself, unlike getByType, which returns a copy.
		List<ExternalAnalysisResult<?>> typedResults = results.get(type.getName());
		if (typedResults == null) {
			return;
		}
		Iterator<ExternalAnalysisResult<?>> iterator = typedResults.iterator();
		while (iterator.hasNext()) {
			if (predicate.test(type.cast(iterator.next()))) {
				iterator.remove();
			}
		}
		// Emptied types are dropped so that isEmpty, which checks only the map, turns true once
		// the last result is gone.
		if (typedResults.isEmpty()) {
			results.remove(type.getName());
		}
	}

	/** Returns the canonical names of the types of the contained results. */
	public Set<String> getCanonicalTypeNames() {
		Set<String> names = new TreeSet<>();
		for (List<ExternalAnalysisResult<?>> typedResults : results.values()) {
			for (ExternalAnalysisResult<?> result : typedResults) {
				// These are canonical names with dots for nested classes, whereas the map keys are
				// binary names from getName.
				names.add(result.getClass().getCanonicalName());
			}
		}
		return names;
	}

	/** Returns whether no result is contained. */
	public boolean isEmpty() {
		return results.isEmpty();
	}
}

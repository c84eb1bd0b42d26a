package com.melnevo.index.testimpact;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.lib.commons.collections.SetMap;

/** Tracks changes to the method / tests mapping. */
class MethodToTestsMappingUpdater {

	/** Mapping from method keys to all tests that have been added. */
	private final SetMap<String, PartitionAndTest> addedTestsByMethod = new SetMap<>();

	/** Mapping from method keys to all tests that have been removed. */
	private final SetMap<String, PartitionAndTest> removedTestsByMethod = new SetMap<>();

	/** Marks the given test as having covered the given method key. */
	public void markAsNewlyCoveredByTest(String key, PartitionAndTest testPartition) {
		// A method and test pair may be recorded as either added or removed, never both; mixing
		// them throws instead of leaving the result dependent on the order of applyTo.
		if (removedTestsByMethod.contains(key, testPartition)) {
			throw new IllegalStateException(
					"Method " + key + " and " + testPartition + " is already contained in the remove operations.");
		}
		addedTestsByMethod.add(key, testPartition);
	}

	/** Marks the given test as having no longer covered the given method key. */
	public void markAsNoLongerCoveredByTest(String key, PartitionAndTest testPartition) {
		if (addedTestsByMethod.contains(key, testPartition)) {
			throw new IllegalStateException(
					"Method " + key + " and " + testPartition + " is already contained in the add operations.");
		}
		removedTestsByMethod.add(key, testPartition);
	}

	/**
	 * Applies all changes that have accumulated to the entries of the given
	 * map.
	 */
	public void applyTo(Map<String, ArrayList<PartitionAndTest>> methodToTestsMapping) {
		methodToTestsMapping.forEach((methodKey, tests) -> {
			// Only keys already in the given map are updated; changes for methods missing from it
			// are dropped. Adds run before removes, and the list can take duplicates on add.
			tests.addAll(addedTestsByMethod.getCollectionOrEmpty(methodKey));
			tests.removeAll(removedTestsByMethod.getCollectionOrEmpty(methodKey));
		});
	}

	/** Returns all methods affected by this update. */
	public Set<String> getAffectedMethods() {
		// This is a live union view, so marks made after the call still show up in it.
		return Sets.union(addedTestsByMethod.getKeys(), removedTestsByMethod.getKeys());
	}

}

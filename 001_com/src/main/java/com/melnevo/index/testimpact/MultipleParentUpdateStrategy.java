package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Implements incremental updates in case of multiple parent revisions based on
 * the merged test-to-methods mapping obtained from all parent revisions.
 * 
 * The update is done in two steps: 1. update the test-to-methods mapping 2.
 * update the method-to-tests mapping. There we iterate over all parents in
 * order to incrementally insert the tests from each parent.
 */
class MultipleParentUpdateStrategy extends TestsToMethodsMappingUpdateStrategyBase {

	/** The maximum number of methods that are looked up in one request. */
	private final static int MAX_METHOD_CHUNKS = 1_000;

	/** The tests-to-methods mapping of each parent in the correct order. */
	private final TestsToMethodsMapIndex[] parentTestsToMethodsMapIndices;

	/** Method location mappers for mapping between the parent/child revisions. */
	private final List<MethodLocationMapper> methodLocationMappers;

	/** Test partitions known to be changed between all parent revisions. */
	private final List<PartitionAndTest> testDelta;

	/** The location of all methods changed between all parent revisions. */
	private final Set<String> methodLocationsToUpdate = new java.util.HashSet<>();

	/**
	 * Method locations that were only found in later parents and may have been
	 * deleted in the child revision, so they need to be checked.
	 */
	private final Set<String> potentiallyDeletedMethodLocations = new HashSet<>();

	MultipleParentUpdateStrategy(MethodInfoIndex methodInfoIndex, KeyDelta methodInfoIndexDelta,
			TestsToMethodsMapIndex[] parentTestsToMethodsMapIndices, List<MethodLocationMapper> methodLocationMappers,
			List<PartitionAndTest> testDelta) {
		super(methodInfoIndex, methodInfoIndexDelta);
		this.parentTestsToMethodsMapIndices = parentTestsToMethodsMapIndices;
		this.methodLocationMappers = methodLocationMappers;
		this.testDelta = testDelta;
	}

	@Override
	public TestsToMethodsMapIndexUpdate calculateUpdate() throws StorageException {
		for (MethodLocationMapper parentToChildMethodLocationMapper : methodLocationMappers) {
			// Every child location that any mapper reports as changed is looked up again in each
			// parent.
			methodLocationsToUpdate.addAll(parentToChildMethodLocationMapper.getChildRevisionMethodLocations());
		}

		// This must run before mergeMethodsToTestsMapping, because it adds to
		// methodLocationsToUpdate the methods where parents disagree.
		Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping = mergeTestToMethodsMapping();
		SetMap<String, PartitionAndTest> methodToMergedTests = mergeMethodsToTestsMapping();

		// Must follow mergeMethodsToTestsMapping, which fills potentiallyDeletedMethodLocations.
		List<String> deletedMethodLocations = getDeletedMethodLocations(methodToMergedTests.getKeys());

		// Remove all deleted method locations from both updated mappings.
		for (String deletedMethodLocation : deletedMethodLocations) {
			methodToMergedTests.removeCollection(deletedMethodLocation);
		}
		updatedTestsToMethodsMapping.values().forEach(parentMethodSet -> parentMethodSet.removeAll(deletedMethodLocations));

		return new TestsToMethodsMapIndexUpdate(methodToMergedTests, deletedMethodLocations,
				updatedTestsToMethodsMapping);
	}

	/** Returns all methods that have been removed. */
	private List<String> getDeletedMethodLocations(Set<String> childRevisionMethodLocationKeys) throws StorageException {
		List<String> deletedMethodLocations = new ArrayList<>();

		// Add methods we know have been deleted
		Set<String> deletedFiles = new HashSet<>(methodInfoIndexDelta.getDeletedKeysAsStrings());
		// A method seen only in a later parent is deleted outright if its file was deleted.
		for (String methodKey : potentiallyDeletedMethodLocations) {
			String uniformPath = MethodInfoIndex.getUniformPath(methodKey);
			if (deletedFiles.contains(uniformPath)) {
				deletedMethodLocations.add(methodKey);
			}
		}
		for (MethodLocationMapper methodLocationMapper : methodLocationMappers) {
			deletedMethodLocations.addAll(methodLocationMapper.getNoLongerExistingMethodLocationsInChildRevision());
		}

		// Files that are in neither the deleted nor the changed keys are checked against the index
		// to see which methods still exist in them.
		List<String> uniformPathsOfPotentiallyDeletedMethods = getUniformPathsOfPotentiallyDeletedMethods();
		List<AssociatedMethodInfo> changedMethodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(uniformPathsOfPotentiallyDeletedMethods);
		Set<String> existingMethodsInFiles = new HashSet<>();
		for (AssociatedMethodInfo info : changedMethodInfos) {
			existingMethodsInFiles.add(info.getKey());
		}

		Set<String> changedFiles = new HashSet<>(uniformPathsOfPotentiallyDeletedMethods);
		for (String method : childRevisionMethodLocationKeys) {
			String uniformPath = MethodInfoIndex.getUniformPath(method);
			// A merged method in one of those files that the index no longer lists for the child
			// has disappeared.
			if (changedFiles.contains(uniformPath) && !existingMethodsInFiles.contains(method)) {
				deletedMethodLocations.add(method);
			}
		}
		return deletedMethodLocations;
	}

	/**
	 * Returns all uniform paths of potentially deleted methods that are not
	 * part of the known changes.
	 */
	private List<String> getUniformPathsOfPotentiallyDeletedMethods() {
		Set<String> allKeysWithKnownChanges = new HashSet<>(methodInfoIndexDelta.getAllKeysAsStrings());
		return potentiallyDeletedMethodLocations.stream()
				.map(MethodInfoIndex::getUniformPath)
				.distinct()
				.filter(uniformPath -> !allKeysWithKnownChanges.contains(uniformPath))
				.collect(Collectors.toList());
	}

	/**
	 * Merges the test-to-methods mapping over all parent revisions into a new
	 * map. The entries of the first parent are taken as they are; the entries
	 * of the other parents are merged into them, and methods that differ are
	 * marked for update.
	 */
	private Map<PartitionAndTest, MethodSet> mergeTestToMethodsMapping() throws StorageException {
		Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping = new HashMap<>();

		for (int i = 0; i < parentTestsToMethodsMapIndices.length; i++) {
			// The order of the parent indices must match methodLocationMappers, because both are
			// read with the same index i.
			TestsToMethodsMapIndex parentTestsToMethodsMapIndex = parentTestsToMethodsMapIndices[i];
			Map<PartitionAndTest, MethodSet> methodsCoveredByTests = parentTestsToMethodsMapIndex
					.getTestEntries(testDelta);

			// Map parent method location to child method location
			MethodLocationMapper methodLocationMapper = methodLocationMappers.get(i);
			methodsCoveredByTests.values().forEach(
					parentMethodSet -> parentMethodSet.transform(methodLocationMapper::mapParentToChildMethodLocation));

			// take the first parent's method sets and merge the others into them
			if (i == 0) {
				// Entries from the first parent are kept as they are; later parents only add to
				// them.
				updatedTestsToMethodsMapping.putAll(methodsCoveredByTests);
			} else {
				methodsCoveredByTests.forEach((test, methods) -> {
					Collection<String> newlyInsertedMethods = updateMethodSet(updatedTestsToMethodsMapping, test,
							methods);
					methodLocationsToUpdate.addAll(newlyInsertedMethods);
				});
			}
		}
		return updatedTestsToMethodsMapping;
	}

	/**
	 * Updates the method set of the given test within the map with the given
	 * methods and returns the methods that differ from the previous entry (all
	 * methods if there was none).
	 */
	private static Collection<String> updateMethodSet(Map<PartitionAndTest, MethodSet> updatedTestsToMethodsMapping,
			PartitionAndTest test, MethodSet methodSet) {
		if (!updatedTestsToMethodsMapping.containsKey(test)) {
			updatedTestsToMethodsMapping.put(test, methodSet);
			// A test new to the map makes all of its methods count as changed.
			return methodSet.getMethodKeys();
		}

		MethodSet updatedMethodSet = updatedTestsToMethodsMapping.get(test);
		Set<String> symmetricDifference = MethodSet.getSymmetricDifference(updatedMethodSet, methodSet);
		if (!symmetricDifference.isEmpty()) {
			// A new merged set replaces the stored one, so the earlier instance is left unchanged.
			updatedTestsToMethodsMapping.put(test, MethodSet.merge(updatedMethodSet, methodSet));
		}
		return symmetricDifference;
	}

	/**
	 * Merges the method-to-tests mapping over all parent revisions into a new
	 * map.
	 */
	private SetMap<String, PartitionAndTest> mergeMethodsToTestsMapping() throws StorageException {
		SetMap<String, PartitionAndTest> newMethodToMergedTests = new SetMap<>();

		for (int i = 0; i < parentTestsToMethodsMapIndices.length; i++) {
			// we need to check between child- and all parent method locations
			MethodLocationMapper methodLocationMapper = methodLocationMappers.get(i);

			List<String> methodsToUpdate = new ArrayList<>();
			List<String> parentMethodsToBeUpdated = new ArrayList<>();
			// Child locations with no counterpart in this parent are skipped for this parent.
			methodLocationsToUpdate.forEach(methodLocation -> methodLocationMapper
					.mapChildToParentMethodLocation(methodLocation)
					.ifPresent(parentMethodLocation -> {
						methodsToUpdate.add(methodLocation);
						parentMethodsToBeUpdated.add(parentMethodLocation);
					}));

			boolean isFirstParentRound = i == 0;
			// The two lists stay the same length and position-aligned, so each parent lookup
			// result pairs with its child key.
			lookupTestsForMethodsChunked(methodsToUpdate, parentMethodsToBeUpdated,
					parentTestsToMethodsMapIndices[i],
					(method, entry) -> appendSingleMethodsToTestMapping(
							newMethodToMergedTests, isFirstParentRound, method, entry));
		}
		return newMethodToMergedTests;
	}

	/**
	 * Appends the given test partitions for the given method to the update
	 * structure. Also detect potentially deleted methods (if not in first
	 * parent round).
	 */
	private void appendSingleMethodsToTestMapping(SetMap<String, PartitionAndTest> newMethodToMergedTests,
			boolean isFirstParent, String method, ArrayList<PartitionAndTest> tests) {
		// A null list means the parent has no entry for the method.
		if (tests == null) {
			return;
		}
		// This check uses keys merged from earlier rounds only, so it relies on parents being
		// processed in ascending order.
		if (!isFirstParent && !newMethodToMergedTests.getKeys().contains(method)) {
			// If we are in a later round and the method was not found in any
			// of the earlier parents, mark it as potentially deleted.
			potentiallyDeletedMethodLocations.add(method);
		}
		newMethodToMergedTests.addAll(method, tests);
	}

	/**
	 * Looks up all tests for the passed methods which are mapped to the parent
	 * method location. Looks up the tests in chunked requests.
	 */
	private static void lookupTestsForMethodsChunked(List<String> methodsToUpdate,
			List<String> parentMethodsToBeUpdated, TestsToMethodsMapIndex parentTestsToMethodsMapIndex,
			BiConsumer<String, ArrayList<PartitionAndTest>> callback) throws StorageException {
		// Both lists are cut at the same size, so the chunks stay aligned; each chunk becomes one
		// storage request of at most 1000 methods.
		List<List<String>> methodsToUpdatePartitions = Lists.partition(methodsToUpdate, MAX_METHOD_CHUNKS);
		List<List<String>> parentMethodsPartitions = Lists.partition(parentMethodsToBeUpdated, MAX_METHOD_CHUNKS);
		CollectionUtils.forEachWithException(methodsToUpdatePartitions, parentMethodsPartitions,
				(methodsPartition, parentMethodsPartition) -> {
					List<ArrayList<PartitionAndTest>> testLists = parentTestsToMethodsMapIndex
							.getTestsCoveringMethods(parentMethodsPartition);
					CollectionUtils.forEach(methodsPartition, testLists, callback);
				});
	}

}

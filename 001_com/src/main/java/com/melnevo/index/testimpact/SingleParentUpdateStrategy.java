package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Implements incremental updates in case of one parent revision.
 * 
 * We look up all tests covering the affected parent method locations of the
 * method location mapper and check if any of their covered methods is changed
 * when mapped to the child revision.
 */
class SingleParentUpdateStrategy extends TestsToMethodsMappingUpdateStrategyBase {

	/** The maximum number of test partitions that will be requested in one call. */
	private final static int MAX_TEST_CHUNKS = 10;

	/** The tests-to-methods mapping of the parent. */
	private final TestsToMethodsMapIndex parentTestsToMethodsMapIndex;

	/** Method location mapper between the parent/child revisions. */
	private final MethodLocationMapper methodLocationMapper;

	SingleParentUpdateStrategy(MethodInfoIndex methodInfoIndex, KeyDelta methodInfoIndexDelta,
			TestsToMethodsMapIndex parentTestsToMethodsMapIndex, MethodLocationMapper methodLocationMapper) {
		super(methodInfoIndex, methodInfoIndexDelta);
		this.parentTestsToMethodsMapIndex = parentTestsToMethodsMapIndex;
		this.methodLocationMapper = methodLocationMapper;
	}

	@Override
	public TestsToMethodsMapIndexUpdate calculateUpdate() throws StorageException {
		// The list is copied so that its index lines up with the lookup results below.
		List<String> affectedParentMethodLocations = new ArrayList<>(
				methodLocationMapper.getAffectedParentMethodLocations());
		List<ArrayList<PartitionAndTest>> testsCoveringAffectedMethods = parentTestsToMethodsMapIndex
				.getTestsCoveringMethods(affectedParentMethodLocations);

		Map<PartitionAndTest, MethodSet> updatedTestToMethods = getUpdatedTestToMethodsMapping(methodLocationMapper,
				testsCoveringAffectedMethods);

		// method locations whose key changed from the parent to the child
		// revision and whose tests need to be moved
		Map<String, String> methodLocationKeysToMove = methodLocationMapper.getMethodLocationsChangedFromParentToChildRevision();

		SetMap<String, PartitionAndTest> updatedMethodsToTests = getUpdatedMethodToTestsMapping(
				affectedParentMethodLocations, testsCoveringAffectedMethods,
				methodLocationKeysToMove);

		// method locations that no longer exist in the child revision are
		// deleted from the index
		return new TestsToMethodsMapIndexUpdate(updatedMethodsToTests,
				new ArrayList<>(methodLocationMapper.getNoLongerExistingMethodLocationsInChildRevision()),
				updatedTestToMethods);
	}

	/** Returns all test-to-method sets that has been updated */
	private Map<PartitionAndTest, MethodSet> getUpdatedTestToMethodsMapping(MethodLocationMapper methodLocationMapper,
			List<ArrayList<PartitionAndTest>> testsCoveringAffectedMethods) throws StorageException {
		// Nulls are methods with no coverage; distinct makes each test load once even when it
		// covers several affected methods.
		List<PartitionAndTest> affectedTests = testsCoveringAffectedMethods.stream()
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.distinct()
				.collect(Collectors.toList());

		List<List<PartitionAndTest>> affectedTestsPartitions = Lists.partition(affectedTests, MAX_TEST_CHUNKS);

		Map<PartitionAndTest, MethodSet> updatedTestToMethods = new HashMap<>();
		for (List<PartitionAndTest> affectedTestsPartition : affectedTestsPartitions) {
			List<MethodSet> affectedMethodsCoveredByTests = parentTestsToMethodsMapIndex
					.getMethodSetsCoveredBy(affectedTestsPartition);
			CollectionUtils.forEach(affectedTestsPartition, affectedMethodsCoveredByTests, (test, coveredMethods) -> {
				if (coveredMethods == null) {
					return;
				}

				// Only tests whose method set actually changes after mapping are rewritten.
				boolean hadChanges = coveredMethods.transform(methodLocationMapper::mapParentToChildMethodLocation);
				if (hadChanges) {
					updatedTestToMethods.put(test, coveredMethods);
				}
			});
		}
		return updatedTestToMethods;
	}

	/**
	 * Returns the method-to-tests entries for all affected parent methods whose
	 * location moved, keyed by their new child method location.
	 */
	private static SetMap<String, PartitionAndTest> getUpdatedMethodToTestsMapping(
			List<String> affectedParentMethods,
			List<ArrayList<PartitionAndTest>> testsCoveringAffectedMethods,
			Map<String, String> methodLocationKeysToMove) {
		SetMap<String, PartitionAndTest> updatedMethodsToTests = new SetMap<>();
		CollectionUtils.forEach(affectedParentMethods, testsCoveringAffectedMethods,
				(affectedParentMethod, testsCoveringAffectedMethod) -> {
					if (testsCoveringAffectedMethod == null) {
						return;
					}

					// Only moved locations are re-keyed. The entry under the old key goes away
					// only if the location is in the deleted list.
					if (methodLocationKeysToMove.containsKey(affectedParentMethod)) {
						updatedMethodsToTests.addAll(methodLocationKeysToMove.get(affectedParentMethod),
								testsCoveringAffectedMethod);
					}
				});
		return updatedMethodsToTests;
	}

}

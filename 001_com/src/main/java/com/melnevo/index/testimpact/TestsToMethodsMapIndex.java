package com.melnevo.index.testimpact;

import com.google.common.collect.Iterables;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Contains a two way map between tests and the methods they cover. This enables quick lookup of which tests cover a
 * given piece of code and the contrary which code is covered by given tests.
 */
@Index(name = TestsToMethodsMapIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestsToMethodsMapIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "tests-to-methods";

	/** Key prefix for test keys. */
	private static final String TEST_PREFIX = "t#";

	/** Key prefix for method keys. */
	private static final String METHOD_PREFIX = "m#";

	/** Timestamp used when no timestamp was known. Obviously should be ignored. */
	private static final long NO_TIMESTAMP = -1;

	/** Maximum number of methods whose mappings are loaded and stored at once. */
	private static final int MAX_METHOD_CHUNKS = 100;

	/** Constructor. */
	public TestsToMethodsMapIndex(IStore store) {
		super(store);
	}

	/**
	 * For the given list of tests which ran, adds the covered methods to the tests in the map and removes coverage for
	 * methods that were previously covered but are not currently.
	 */
	void appendCoverageInfos(long timestamp, SetMap<PartitionAndTest, String> testMethodsList)
			throws StorageException {
		// The method-to-tests side is updated first because the change set is computed by
		// comparing the new coverage against the test entries still stored; once the test entries
		// are overwritten, the old coverage needed for that comparison is gone.
		MethodToTestsMappingUpdater mappingUpdater = calculateChangeOperations(testMethodsList);
		applyOperationsToMethodsToTestsMappings(mappingUpdater);
		// Every given test key is rewritten, even when its method set is unchanged, so the stored
		// timestamp always reflects this run.
		overwriteTestToMethodsMapping(timestamp, testMethodsList);
	}

	private void applyOperationsToMethodsToTestsMappings(MethodToTestsMappingUpdater mappingUpdater)
			throws StorageException {
		Set<String> affectedMethods = mappingUpdater.getAffectedMethods();
		// Affected methods are loaded, changed and written back in chunks of at most 100 keys, so
		// that only one chunk's test lists are held in memory at a time. For example, 250 methods
		// give chunks of 100, 100 and 50.
		Iterable<List<String>> methodsToUpdateChunked = Iterables.partition(affectedMethods, MAX_METHOD_CHUNKS);
		for (List<String> methodLocations : methodsToUpdateChunked) {
			Map<String, ArrayList<PartitionAndTest>> methodToTestsMapping = getMethodLocationToTestsMapping(
					methodLocations);
			// The updater edits the loaded lists in place, and the same map instances are then
			// written back to the store.
			mappingUpdater.applyTo(methodToTestsMapping);
			storeMethodsToTestsMapping(methodToTestsMapping);
		}
	}

	private MethodToTestsMappingUpdater calculateChangeOperations(
			SetMap<PartitionAndTest, String> testMethodsList) throws StorageException {
		// The keys are copied into a list so that index i lines up with the i-th value returned by
		// the batch lookup of the stored method sets.
		List<PartitionAndTest> currentExecutedTests = new ArrayList<>(testMethodsList.getKeys());
		List<MethodSet> previouslyCoveredMethods = getMethodSetsCoveredBy(currentExecutedTests);

		MethodToTestsMappingUpdater mappingUpdater = new MethodToTestsMappingUpdater();
		for (int i = 0; i < testMethodsList.size(); i++) {
			MethodSet oldMethods = previouslyCoveredMethods.get(i);
			// Previously we didn't record any coverage for this test.
			if (oldMethods == null) {
				// A test with no stored entry is treated as having covered nothing, so every
				// method it covers now counts as newly covered.
				oldMethods = new MethodSet(NO_TIMESTAMP);
			}
			PartitionAndTest testCase = currentExecutedTests.get(i);
			MethodSet newMethods = new MethodSet(NO_TIMESTAMP, testMethodsList.getCollection(testCase));

			// Only the differences are passed to the updater, so methods covered both before and
			// after leave the method-to-tests entries unchanged.
			MethodSet methodsNotExecutedAnymore = MethodSet.getRelativeComplement(oldMethods, newMethods);
			MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(newMethods, oldMethods);

			for (String method : methodsNotExecutedAnymore) {
				mappingUpdater.markAsNoLongerCoveredByTest(method, testCase);
			}
			for (String method : newlyExecutedMethods) {
				mappingUpdater.markAsNewlyCoveredByTest(method, testCase);
			}
		}
		return mappingUpdater;
	}

	private Map<String, ArrayList<PartitionAndTest>> getMethodLocationToTestsMapping(List<String> allAffectedMethods)
			throws StorageException {
		List<ArrayList<PartitionAndTest>> previouslyCoveringTests = getTestsCoveringMethods(allAffectedMethods);

		Map<String, ArrayList<PartitionAndTest>> mapping = new HashMap<>();
		// The batch lookup returns values in the same order as the requested keys, with null where
		// a method has no entry; those methods start from an empty, mutable list.
		for (int i = 0; i < allAffectedMethods.size(); i++) {
			ArrayList<PartitionAndTest> tests = previouslyCoveringTests.get(i);
			if (tests == null) {
				tests = new ArrayList<>();
			}
			mapping.put(allAffectedMethods.get(i), tests);
		}

		return mapping;
	}

	private void storeMethodsToTestsMapping(Map<String, ArrayList<PartitionAndTest>> methodLocationToTestsMapping)
			throws StorageException {
		PairList<String, byte[]> updatedEntries = new PairList<>();
		for (String method : methodLocationToTestsMapping.keySet()) {
			ArrayList<PartitionAndTest> tests = methodLocationToTestsMapping.get(method);
			// The lists are sorted into natural order so that the stored value depends only on the
			// set of tests and not on the order in which they were added.
			tests.sort(null);
			updatedEntries.add(makeMethodKey(method),
					StorageUtils.serialize(tests));
		}
		store.putWithStrings(updatedEntries);
	}

	/** Stores the given {@link TestsToMethodsMapIndexUpdate} in the index. */
	void storeTestsToMethodsMapIndexUpdate(TestsToMethodsMapIndexUpdate testsToMethodsMapIndexUpdate)
			throws StorageException {
		PairList<String, byte[]> updatedEntries = new PairList<>();

		for (String method : testsToMethodsMapIndexUpdate.methodLocationToTests.getKeys()) {
			ArrayList<PartitionAndTest> tests = new ArrayList<>(
					CollectionUtils.sort(testsToMethodsMapIndexUpdate.methodLocationToTests.getCollection(method)));
			updatedEntries.add(makeMethodKey(method),
					StorageUtils.serialize(tests));
		}

		for (Map.Entry<PartitionAndTest, MethodSet> entry : testsToMethodsMapIndexUpdate.testToMethodLocations
				.entrySet()) {
			PartitionAndTest test = entry.getKey();
			MethodSet methodsCoveredByTest = entry.getValue();
			updatedEntries.add(makeTestKey(test), methodsCoveredByTest.serialize());
		}

		// Deleted method keys are removed before the new entries are written. The update container
		// rejects any overlap between deleted and updated keys, so this order never drops a
		// freshly written key.
		store.removeWithStrings(makeMethodKeys(testsToMethodsMapIndexUpdate.deletedMethodLocations));
		store.putWithStrings(updatedEntries);
	}

	/** Finds all tests in this index that cover the given methods. */
	List<ArrayList<PartitionAndTest>> getTestsCoveringMethods(List<String> methods)
			throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(makeMethodKeys(methods)));
	}

	/** Finds all tests in this index that cover the given method. */
	public List<PartitionAndTest> getTestsCoveringMethod(MethodLocation method)
			throws StorageException {
		String key = MethodInfoIndex.makeKeyFromPathAndRegion(method.getUniformPath(), method.getRegion());
		return getTestsCoveringMethod(key);
	}

	private ArrayList<PartitionAndTest> getTestsCoveringMethod(String method)
			throws StorageException {
		return StorageUtils.deserialize(store.getWithString(makeMethodKey(method)));
	}

	/** Stores the new method sets for all given tests. */
	private void overwriteTestToMethodsMapping(long timestamp, SetMap<PartitionAndTest, String> testMethodsList)
			throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (PartitionAndTest testCase : testMethodsList.getKeys()) {
			String key = makeTestKey(testCase);
			MethodSet newMethodSet = new MethodSet(timestamp, testMethodsList.getCollection(testCase));
			byte[] value = newMethodSet.serialize();
			keysValues.add(key, value);
		}

		store.putWithStrings(keysValues);
	}

	/** Returns the method sets covered by the given tests, with null for tests that are not in the index. */
	List<MethodSet> getMethodSetsCoveredBy(List<PartitionAndTest> tests) throws StorageException {
		// The result has one entry per given test, in the same order, with null for tests that are
		// not in the index.
		return CollectionUtils.mapWithException(
				store.getWithStrings(makeTestKeys(tests)),
				MethodSet::deserialize);
	}

	private static String makeTestKey(PartitionAndTest testCase) {
		// Test keys are scoped to a partition, whereas method keys carry no partition, so one
		// method entry lists covering tests from all partitions.
		return makeKey(testCase.getPartition(), TEST_PREFIX + testCase.getUniformPath());
	}

	private static List<String> makeTestKeys(List<PartitionAndTest> testCases) {
		return CollectionUtils.map(testCases, TestsToMethodsMapIndex::makeTestKey);
	}

	private static String makeMethodKey(String method) {
		return METHOD_PREFIX + method;
	}

	private static List<String> makeMethodKeys(List<String> methods) {
		return CollectionUtils.map(methods, TestsToMethodsMapIndex::makeMethodKey);
	}

	/** Returns those of the given methods which are covered by at least one test. */
	public PairList<String, MethodLocation> getAllMethodsWithTestwiseCoverage(
			List<AssociatedMethodInfo> methods)
			throws StorageException {
		List<byte[]> keys = methods.stream()
				.map(m -> m.getLocation().toIndexKey())
				.map(TestsToMethodsMapIndex::makeMethodKey)
				.map(StringUtils::stringToBytes)
				.collect(Collectors.toList());
		// The result is positional, and a missing method key yields null, which the check below
		// treats the same as an empty test list.
		List<ArrayList<PartitionAndTest>> testsPerMethod = StorageUtils.deserializeValues(store.get(keys));

		PairList<String, MethodLocation> methodsWithTestwiseCoverage = new PairList<>();
		CollectionUtils.forEach(methods, testsPerMethod, (method, tests) -> {
			if (!CollectionUtils.isNullOrEmpty(tests)) {
				methodsWithTestwiseCoverage
						.add(method.getMethodName(), method.getLocation());
			}
		});
		return methodsWithTestwiseCoverage;
	}

	/**
	 * Returns the set of all tests which cover one or more of the given methods.
	 *
	 * @param partitions The partition to which the resulting set from {@link
	 *                   TestsToMethodsMapIndex#getTestsForMethodKeysMerged(Set, List)} is restricted
	 * @param methods    Methods we query tests for. Note that the tests don't necessarily cover all methods, but we
	 *                   merge together all the tests of all methods on the given list.
	 * @return the merge set of tests
	 */
	public Set<PartitionAndTest> getAllCoveringTestsForMethodsMerged(Set<String> partitions,
																	 Collection<String> methods)
			throws StorageException {
		List<byte[]> keys = methods.stream()
				.map(TestsToMethodsMapIndex::makeMethodKey)
				.map(StringUtils::stringToBytes)
				.collect(Collectors.toList());

		return getTestsForMethodKeysMerged(partitions, keys);
	}

	private Set<PartitionAndTest> getTestsForMethodKeysMerged(Set<String> partitions,
															  List<byte[]> keys) throws StorageException {
		List<ArrayList<PartitionAndTest>> values = StorageUtils.deserializeValues(store.get(keys));
		// Method keys without an entry come back as null and are skipped, and tests outside the
		// requested partitions are dropped. The result is a set, so a test covering several of the
		// methods appears only once.
		return values.stream().filter(Objects::nonNull).flatMap(Collection::stream)
				.filter(test -> partitions.contains(test.getPartition())).collect(Collectors.toSet());
	}

	/**
	 * Returns all tests in this index for the given partition names.
	 */
	public List<PartitionAndTest> getAllTests(Set<String> partitions) throws StorageException {
		List<PartitionAndTest> result = new ArrayList<>();
		for (String partition : partitions) {
			List<byte[]> allKeys = new ArrayList<>();
			KeyCollectingCallback callback = new KeyCollectingCallback(allKeys);
			String keyPrefix = makeKey(partition, TEST_PREFIX);
			// The scan prefix is stripped from each collected key, which leaves only the test's
			// uniform path.
			store.scan(keyPrefix, callback);
			result.addAll(allKeys.stream()
					.map(StringUtils::bytesToString)
					.map(key -> StringUtils.stripPrefix(key, keyPrefix))
					.map(key -> new PartitionAndTest(partition, key))
					.collect(Collectors.toList()));
		}
		return result;
	}

	/**
	 * Deletes the given tests from this index and removes them from the tests covering the methods they covered.
	 */
	void deleteTests(List<PartitionAndTest> testPartitionAndUniformPaths)
			throws StorageException {
		MethodToTestsMappingUpdater deleteOperations = calculateDeleteOperations(testPartitionAndUniformPaths);
		applyOperationsToMethodsToTestsMappings(deleteOperations);
		// The test keys are removed last, because the delete operations are calculated from the
		// method sets still stored under those keys.
		store.removeWithStrings(makeTestKeys(testPartitionAndUniformPaths));
	}

	private MethodToTestsMappingUpdater calculateDeleteOperations(
			List<PartitionAndTest> testPartitionAndUniformPaths)
			throws StorageException {
		List<MethodSet> coveredMethods = getMethodSetsCoveredBy(testPartitionAndUniformPaths);
		MethodToTestsMappingUpdater mappingUpdater = new MethodToTestsMappingUpdater();
		for (int i = 0; i < testPartitionAndUniformPaths.size(); i++) {
			MethodSet oldMethods = coveredMethods.get(i);
			// Tests that are not in the index contribute no operations, so deleting an unknown
			// test is a no-op.
			if (oldMethods != null) {
				PartitionAndTest testCase = testPartitionAndUniformPaths.get(i);
				for (String method : oldMethods) {
					mappingUpdater.markAsNoLongerCoveredByTest(method, testCase);
				}
			}
		}
		return mappingUpdater;
	}

	/** @see #getMethodsCoveredBy(List) */
	public Set<String> getMethodsCoveredBy(UniformPath pathToTest, List<String> partitions)
			throws StorageException {
		List<PartitionAndTest> testInAllPartitions = resolveTestInPartitions(pathToTest, partitions);
		return getMethodsCoveredBy(testInAllPartitions).stream().flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	/**
	 * @return timestamp of the last recorded test run included in the testwise coverage. Returns zero if it doesn't
	 * occur in the testwise coverage index.
	 */
	public long getLastTimestampOf(UniformPath pathToTest, List<String> partitions)
			throws StorageException {
		// Partitions in which the test has no entry are filtered out. If the test has no entry in
		// any partition, the result falls back to 0.
		List<MethodSet> methodSets = getMethodSetsCoveredBy(resolveTestInPartitions(pathToTest, partitions)).stream()
				.filter(Objects::nonNull).collect(Collectors.toList());
		return methodSets.stream().map(MethodSet::getTimestamp).max(Long::compareTo).orElse(0L);
	}

	private static List<PartitionAndTest> resolveTestInPartitions(UniformPath pathToTest, List<String> partitions) {
		// The same uniform path is paired with each partition, which produces one candidate key
		// per partition.
		return CollectionUtils.map(partitions,
				partition -> new PartitionAndTest(partition, pathToTest.toString()));
	}

	/** Returns the set of all methods covered by the given tests. */
	public List<Set<String>> getMethodsCoveredBy(List<PartitionAndTest> testCases)
			throws StorageException {
		List<MethodSet> methodSets = getMethodSetsCoveredBy(testCases);
		return CollectionUtils.map(methodSets, methodSet -> {
			if (methodSet == null) {
				return Collections.emptySet();
			}
			return methodSet.toSet();
		});
	}

	/** Returns all method to covering tests mappings. */
	public PairList<String, ArrayList<PartitionAndTest>> getAllMethodEntries() throws StorageException {
		// The method prefix is scanned without a partition, which matches the unpartitioned method
		// keys.
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(METHOD_PREFIX);
		PairList<String, ArrayList<PartitionAndTest>> result = new PairList<>();
		for (Pair<byte[], byte[]> entry : entries) {
			String methodKey = StringUtils.stripPrefix(StringUtils.bytesToString(entry.getFirst()), METHOD_PREFIX);
			result.add(methodKey, StorageUtils.deserialize(entry.getSecond()));
		}
		return result;
	}

	/** Returns all tests to covered methods mappings including timestamps. */
	public Map<PartitionAndTest, MethodSet> getAllTestEntries() throws StorageException {
		Map<PartitionAndTest, MethodSet> result = new HashMap<>();
		for (String partition : getPartitions()) {
			PairList<byte[], byte[]> entries = store
					.getEntriesStartingWith(makeKey(partition, TEST_PREFIX));
			for (Pair<byte[], byte[]> entry : entries) {
				String testUniformPath = StringUtils
						.stripPrefix(StringUtils.bytesToString(entry.getFirst()), makeKey(partition, TEST_PREFIX));
				result.put(new PartitionAndTest(partition, testUniformPath),
						MethodSet.deserialize(entry.getSecond()));
			}
		}
		return result;
	}

	/** Returns the covered method sets of those given tests which exist in the index. */
	public Map<PartitionAndTest, MethodSet> getTestEntries(List<PartitionAndTest> tests) throws StorageException {
		Map<PartitionAndTest, MethodSet> result = new HashMap<>();
		List<String> keys = makeTestKeys(tests);
		List<byte[]> values = store.getWithStrings(keys);
		for (int i = 0; i < tests.size(); i++) {
			// Only tests that have a stored value are placed in the map, so the result may have
			// fewer entries than the given list.
			if (values.get(i) != null) {
				result.put(tests.get(i), MethodSet.deserialize(values.get(i)));
			}
		}
		return result;
	}

}

package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.block.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Synchronizes the new test impact data tables with the {@link TemporaryTestwiseCoverageIndex}.
 */
@ASolmeRioProcessor(description = "Implements test impact synchronization.")
public class TestwiseCoverageSynchronizer extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Index containing information about method locations in each file. */
	@IndexAccess(mode = EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/** Index containing token elements and thus allowing conversion to line based coverage where needed. */
	@IndexAccess(mode = EIndexAccessMode.READ_ONLY, indexName = "content")
	public TokenElementIndex contentIndex;

	/** Holds the testwise coverage information to be processed; processed entries are removed. */
	@IndexAccess(mode = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private TemporaryTestwiseCoverageIndex temporaryTestwiseCoverageIndex;

	/** DeltaSource for the {@link #temporaryTestwiseCoverageIndex}. */
	@DeltaSource(index = TemporaryTestwiseCoverageIndex.class)
	private KeyDelta coverageDelta;

	/** DeltaSource for the {@link TestDetailsIndex}. */
	@DeltaSource(index = TestDetailsIndex.class)
	private KeyDelta testDetailsDelta;

	/** The new internal tests to method map. */
	@IndexAccess(mode = EIndexAccessMode.READ_WRITE)
	private TestsToMethodsMapIndex newTestsToMethodsMapIndex;

	/** The list of all impacted tests. */
	@IndexAccess(mode = EIndexAccessMode.READ_WRITE)
	public ImpactedTestsIndex impactedTestsIndex;

	/** The list of changed tests for each commit. */
	@IndexAccess(mode = EIndexAccessMode.READ_WRITE)
	public TestwiseCoverageChangeIndex testwiseCoverageChangeIndex;

	@Override
	public void execute() throws StorageException {
		// The entry for the scheduling commit is loaded once. Both the coverage step and the
		// deleted-test step add to it, and it is written back only once at the end.
		TestChangeEntry encodedChangeEntry = testwiseCoverageChangeIndex
				.getExistingOrEmptyEntry(getSchedulingCommit());
		// Coverage is processed only when the temporary index reports added or changed keys. A run
		// that only deletes test details skips this.
		if (!coverageDelta.getAddedOrChangedKeys().isEmpty()) {
			processCoverage(encodedChangeEntry);
		}

		// collect deleted test details
		List<String> deletedTestDetails = testDetailsDelta.getDeletedKeysAsStrings();
		if (!deletedTestDetails.isEmpty()) {
			// Deleted test details are removed from the tests-to-methods map and from the impacted
			// tests. They are also recorded in the change entry, so the commit reflects the
			// deletion.
			List<PartitionAndTest> testPartitionAndUniformPaths = ImpactedTestsIndex
					.convertKeysToPartitionAndTests(deletedTestDetails);
			newTestsToMethodsMapIndex.deleteTests(testPartitionAndUniformPaths);
			impactedTestsIndex.removeTests(testPartitionAndUniformPaths);
			encodedChangeEntry.addDeletedTests(testPartitionAndUniformPaths);
		}
		// This runs even when nothing changed, which stores an existing or empty entry for the
		// scheduling commit.
		testwiseCoverageChangeIndex.setEntry(encodedChangeEntry);
	}

	/**
	 * Processes all coverage infos added or changed in {@link #temporaryTestwiseCoverageIndex}.
	 */
	private void processCoverage(TestChangeEntry testChangeEntry) throws StorageException {
		List<String> changedKeys = coverageDelta.getAddedOrChangedKeysAsStrings();
		Map<PartitionAndTest, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndTest = this.temporaryTestwiseCoverageIndex
				.getCoverageInfos(changedKeys);

		// remove coverage as early as possible
		temporaryTestwiseCoverageIndex.removeRawKeys(changedKeys);

		if (coverageInfosByPartitionAndTest.isEmpty()) {
			return;
		}

		// Partition and timestamp are taken from an arbitrary single entry. All other entries are
		// only asserted to match in convertToTestsToMethodsMapping.
		Entry<PartitionAndTest, MultiFileRangeCoverageInfo> someEntry = coverageInfosByPartitionAndTest.entrySet()
				.iterator().next();
		String partition = someEntry.getKey().getPartition();
		long timestamp = someEntry.getValue().getTimestamp();
		// Coverage for a timestamp other than the scheduling commit's is not written to any index.
		if (timestamp != getSchedulingCommit().getTimestamp()) {
			return;
		}
		SetMap<PartitionAndTest, String> methodInfoSetMap = convertToTestsToMethodsMapping(partition, timestamp,
				coverageInfosByPartitionAndTest);

		// The partition is registered before coverage for it is appended.
		newTestsToMethodsMapIndex.addPartition(partition);
		newTestsToMethodsMapIndex.appendCoverageInfos(timestamp, methodInfoSetMap);
		testChangeEntry.addChangedTests(methodInfoSetMap.getKeys());
	}

	/**
	 * Converts line-by-line {@link MultiFileRangeCoverageInfo}s into list of impacted methods.
	 *
	 * @return list of coverage for each method of this test
	 */
	private SetMap<PartitionAndTest, String> convertToTestsToMethodsMapping(String partition, long timestamp,
			Map<PartitionAndTest, MultiFileRangeCoverageInfo> coverageInfosByPartitionAndTest) throws StorageException {
		Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> methodInfoMap = prefetchMethodInfos(
				coverageInfosByPartitionAndTest.values());

		SetMap<PartitionAndTest, String> methodInfoSetMap = new SetMap<>();
		for (Entry<PartitionAndTest, MultiFileRangeCoverageInfo> entry : coverageInfosByPartitionAndTest.entrySet()) {
			// Each entry must share the partition and timestamp of the sample entry taken in
			// processCoverage.
			CCSMAssert.isTrue(partition.equals(entry.getKey().getPartition()),
					"Change set contains coverage of two different partitions");
			CCSMAssert.isTrue(timestamp == entry.getValue().getTimestamp(),
					"Change set contains coverage of two different timestamps");
			Set<String> coveredMethods = aggregateMultiFileCoverageToMethods(entry.getValue(), methodInfoMap);
			methodInfoSetMap.addAll(entry.getKey(), coveredMethods);
		}
		return methodInfoSetMap;
	}

	/**
	 * We obtain method information in offset-based regions. Since the coverage is line-based, we transform the method
	 * regions into {@link LineBasedRegion} for easier processing.
	 * <br>
	 * NOTE: We pre-fetch all method information for affected files.
	 */
	private Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> prefetchMethodInfos(
			Collection<MultiFileRangeCoverageInfo> coverageInfos) throws StorageException {
		List<String> allCoveredUniformPaths = coverageInfos.stream()
				.flatMap(multiFileRangeCoverageInfo -> multiFileRangeCoverageInfo.getCoverage().keySet().stream())
				.distinct().collect(Collectors.toList());
		// Both results are read by position i, so each list is expected to line up with
		// allCoveredUniformPaths in order. The paths are made distinct first so each file is
		// looked up once.
		List<MethodInfoContainer> containers = methodInfoIndex.getValues(allCoveredUniformPaths);
		List<TokenElementInfo> tokenElements = contentIndex.getValues(allCoveredUniformPaths);

		Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> uniformPathToMethodsMap = new HashMap<>(
				allCoveredUniformPaths.size());
		for (int i = 0; i < allCoveredUniformPaths.size(); i++) {
			// Files without method info are skipped silently. They cannot map coverage to methods.
			if (containers.get(i) == null) {
				continue;
			}
			if (tokenElements.get(i) == null) {
				LOGGER.warn("Could not find TokenElementInfo for path: '" + allCoveredUniformPaths.get(i)
						+ "'. Skipping.");
				continue;
			}
			// The file text is needed because method regions are offset-based while coverage is
			// line-based.
			LineOffsetConverter converter = new LineOffsetConverter(tokenElements.get(i).getText());
			for (OffsetBasedRegion region : containers.get(i).keySet()) {
				LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(region, converter);
				// A map entry is created only when a file has at least one method. Files without
				// methods never appear as keys.
				PairList<OffsetBasedRegion, LineBasedRegion> methodList = uniformPathToMethodsMap
						.computeIfAbsent(allCoveredUniformPaths.get(i), path -> new PairList<>());
				methodList.add(region, lineBasedRegion);
			}
		}
		return uniformPathToMethodsMap;
	}

	/**
	 * Converts line-by-line {@link MultiFileRangeCoverageInfo} into list of impacted methods.
	 */
	private static Set<String> aggregateMultiFileCoverageToMethods(
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo,
			Map<String, PairList<OffsetBasedRegion, LineBasedRegion>> methodInfoMap) {
		Set<String> methodInfoSetMap = new HashSet<>();
		Map<String, IntList> coverage = multiFileRangeCoverageInfo.getCoverage();
		for (String uniformPath : coverage.keySet()) {
			PairList<OffsetBasedRegion, LineBasedRegion> methodInfos = methodInfoMap.get(uniformPath);
			// Covered files without prefetched method info contribute no methods.
			if (methodInfos == null) {
				continue;
			}
			methodInfoSetMap.addAll(aggregateRangesToCoveredMethods(uniformPath, methodInfos, coverage.get(uniformPath)));
		}
		return methodInfoSetMap;
	}

	/**
	 * Converts line-by-line coverage of a single file into list of impacted methods. Each covered method is
	 * transformed into its method key.
	 */
	private static Collection<String> aggregateRangesToCoveredMethods(String uniformPath,
			PairList<OffsetBasedRegion, LineBasedRegion> methodInfos, IntList coveredRanges) {
		Set<String> methodsCoveredByTests = new HashSet<>();
		for (Pair<OffsetBasedRegion, LineBasedRegion> pair : methodInfos) {
			LineBasedRegion lineBasedRegion = pair.getSecond();

			// A single covered line inside the method's line region marks the whole method as
			// covered.
			if (isCovering(coveredRanges, lineBasedRegion)) {
				methodsCoveredByTests.add(
						MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, pair.getFirst()));
			}
		}
		return methodsCoveredByTests;
	}

	/** Returns whether any of the covered lines lies within the given region. */
	private static boolean isCovering(IntList coveredRanges, LineBasedRegion lineBasedRegion) {
		// Each list value is treated as a single covered line number, and both region bounds are
		// inclusive. For region 10–20, line 20 counts and line 21 does not.
		for (int i = 0; i < coveredRanges.getSize(); i++) {
			if (lineBasedRegion.getStart() <= coveredRanges.get(i)
					&& coveredRanges.get(i) <= lineBasedRegion.getEnd()) {
				return true;
			}
		}
		return false;
	}
}

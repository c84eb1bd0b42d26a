package com.melnevo.index.testgap;

import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex.AccessKey;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Processor to sync the {@link MethodLastTestedIndex}. This synchronized index is used to find untested
 * changes. Compares changeTimestamp from method IDs to timestamps for when they were
 * last tested.
 */
public class MethodLastTestedSynchronizer implements ISolmeRioParameterObject {

	private static final Logger LOGGER = LogManager.getLogger();

	private final TestInfoProcessorParameters parameters;

	/** {@link TestCoverageDeltaIndex}. */
	@ASolmeRioFieldParameter(parameter = "test-delta", attribute = "rw-index", description = "Index storing delta for method changes and test execution.")
	public TestCoverageDeltaIndex deltaIndex;

	/** {@link ExecutedMethodIndex} */
	@ASolmeRioFieldParameter(parameter = "executed-methods", attribute = "rw-index", description = "Index storing all executed methods.")
	public ExecutedMethodIndex executedMethodIndex;

	/** {@link NewlyCoveredMethodsIndex} */
	@ASolmeRioFieldParameter(parameter = "newly-covered-methods", attribute = "rw-index", description = "Index storing all newly covered methods.")
	public NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The coverage index to synchronize. */
	private LineCoverageIndex coverageIndex;

	/** The delta for the coverage index. */
	private KeyDelta coverageDelta;

	/** Store the list of covered partitionAndPaths to add it to the TestCoverageDeltaIndex */
	private final List<PartitionAndPath> coveredPartitionsAndPaths = new ArrayList<>();

	/** Store the list of covered methods to add it to the ExecutedMethodIndex */
	private final List<AssociatedMethodInfo> executedMethods = new ArrayList<>();

	/** Structure in which the updated data is stored. */
	private final PairList<AccessKey, Long> updatedTestInfoData = new PairList<>();

	/** A map of all methods that were newly covered in this partition. */
	private final Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();

	/** Sets the coverage index and the delta. */
	@ASolmeRioParameter(name = "line-coverage", minOccurrences = 1, maxOccurrences = 1, description = "The index for storing coverage information.")
	public void setCoverageStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The coverage index.") LineCoverageIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		coverageIndex = newIndex;
		coverageDelta = delta;
	}

	/** Constructor. */
	public MethodLastTestedSynchronizer(TestInfoProcessorParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Processes all changed and new files. For each method within all changed and new files, sets the last tested
	 * timestamp to the current commit timestamp if it was covered.
	 */
	public void process() throws SolmeRioException {
		updateDeletedEntries();
		List<String> changedFiles = coverageDelta.getAddedOrChangedKeysAsStrings();
		if (changedFiles.isEmpty()) {
			// If we don't have any changed files, we can skip everything.
			return;
		}

		// Filter the changed files to get only the ones with coverage uploaded at this commit
		Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath = coverageIndex
				.getCoverageInfosRaw(new ArrayList<>(PartitionIndexBase.filterKeys(changedFiles)));

		// Only files whose coverage was uploaded with exactly this commit's timestamp are
		// processed; entries left over from older uploads are dropped here.
		List<Map.Entry<PartitionAndPath, LineCoverageInfo>> relevantEntries = CollectionUtils.filter(
				coverageInfosByPartitionAndPath.entrySet(),
				entry -> entry.getValue().getTimestamp() == parameters.commit.getTimestamp());

		List<String> uniformPaths = CollectionUtils.map(relevantEntries,
				entry -> entry.getKey().getUniformPath());

		/* Get all necessary elements so that we don't have to query per file. */
		List<MethodInfoContainer> containers = parameters.getMethodInfoIndex().getValues(uniformPaths);
		List<TokenElementInfo> tokenElementInfos = contentIndex.getValues(uniformPaths);
		List<PartitionAndPath> relevantPartitionsAndPaths = CollectionUtils.map(relevantEntries,
				Map.Entry::getKey);

		// Computed once before any file is processed, so every method is compared against the
		// timestamps as they were before this commit.
		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = getLastCoverageTimestamps(
				relevantPartitionsAndPaths, containers);

		for (int i = 0; i < relevantEntries.size(); i++) {
			Map.Entry<PartitionAndPath, LineCoverageInfo> entry = relevantEntries.get(i);
			MethodInfoContainer container = containers.get(i);
			TokenElementInfo tokenElementInfo = tokenElementInfos.get(i);
			// A null container means no method information is known for the file, so there is
			// nothing to attribute coverage to.
			if (container == null) {
				continue;
			}

			if (tokenElementInfo == null) {
				LOGGER.warn("The file '" + entry.getKey().getUniformPath()
						+ "' for which coverage was uploaded does not exist. Skipping.");
				continue;
			}

			processCoverageForFile(entry.getKey().getPartition(), entry.getKey().getUniformPath(), container,
					entry.getValue(), tokenElementInfo, lastCoverageTimestamps);
		}
		// Runs even if every entry was skipped, so covered files and newly covered methods are
		// always handed to their indexes.
		persistResults(coverageInfosByPartitionAndPath);
	}

	/**
	 * If the coverage delta has deleted entries, stores the known last tested timestamps of the methods inside the
	 * deleted files again, passing 0 as the update timestamp.
	 */
	private void updateDeletedEntries() throws StorageException {
		// Deleted files still get their known timestamps copied into the new index, so removing
		// coverage does not erase when their methods were last tested.
		List<String> deletedKeys = coverageDelta.getDeletedKeysAsStrings();

		if (deletedKeys.isEmpty()) {
			// if we don't have any deleted entries, we don't need to do more work
			return;
		}

		List<PartitionAndPath> partitionAndPaths = CollectionUtils.map(deletedKeys,
				deletedKey -> new PartitionAndPath(PartitionIndexBase.splitKey(deletedKey)));
		List<String> uniformPaths = CollectionUtils.map(partitionAndPaths, PartitionAndPath::getUniformPath);
		List<MethodInfoContainer> containers = parameters.getMethodInfoIndex().getValues(uniformPaths);
		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = getLastCoverageTimestamps(partitionAndPaths,
				containers);

		PairList<AccessKey, Long> updatedEntries = new PairList<>();
		for (Entry<Pair<String, MethodLocation>, Long> entry : lastCoverageTimestamps.entrySet()) {
			Pair<String, MethodLocation> key = entry.getKey();
			MethodLocation methodId = key.getSecond();
			updatedEntries.add(new AccessKey(key.getFirst(), methodId.getUniformPath(), methodId.getRegion()),
					entry.getValue());
		}
		// Passing 0 as the update timestamp marks these entries as carried over rather than set by
		// this commit.
		parameters.getNewLastTestedIndex().setLastTestedTimestamps(updatedEntries, 0L);
	}

	/**
	 * Returns a map containing the latest coverage timestamps from all the last tested indexes. For that it iterates
	 * over all retrieved containers and their respective methods to get the partition, uniform path and region
	 * to query all last tested indexes.
	 */
	private Map<Pair<String, MethodLocation>, Long> getLastCoverageTimestamps(
			List<PartitionAndPath> relevantPartitionsAndPaths, List<MethodInfoContainer> containers)
			throws StorageException {

		// Partitions are distinct, but the path and region list is not split by partition, so each
		// lookup may return matches from any requested partition.
		List<String> partitions = CollectionUtils.mapDistinct(relevantPartitionsAndPaths,
				PartitionAndPath::getPartition);
		PairList<String, OffsetBasedRegion> uniformPathsAndRegions = buildRelevantPathsAndRegionsList(
				relevantPartitionsAndPaths, containers);

		Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps = new HashMap<>();
		// When several old indexes know the same method, the latest timestamp wins through
		// Math::max.
		for (int i = 0; i < parameters.getOldLastTestedIndexes().length; i++) {
			MethodLastTestedIndex oldTestInfoIndex = parameters.getOldLastTestedIndexes()[i];
			List<AssociatedMethodTimestamp> lastChangeTimestampsInIndex = oldTestInfoIndex.getTestInfosForPartitionsAndPathsAndRegions(
					partitions, uniformPathsAndRegions, parameters.getOldPartitionToLastUpdateMap(i));
			for (AssociatedMethodTimestamp lastChange : lastChangeTimestampsInIndex) {
				MethodLocation methodId = new MethodLocation(lastChange.getUniformPath(),
						lastChange.getAssociatedRegion());
				Pair<String, MethodLocation> key = new Pair<>(lastChange.getPartition(), methodId);
				lastCoverageTimestamps.merge(key, lastChange.getTimestamp(), Math::max);
			}
		}

		return lastCoverageTimestamps;
	}

	/** Builds a list for the uniform paths and regions from all given containers. Required for the index lookups. */
	private static PairList<String, OffsetBasedRegion> buildRelevantPathsAndRegionsList(
			List<PartitionAndPath> relevantPartitionsAndPaths, List<MethodInfoContainer> containers) {
		PairList<String, OffsetBasedRegion> uniformPathsAndRegions = new PairList<>();
		// Relies on containers being index-aligned with relevantPartitionsAndPaths.
		for (int i = 0; i < relevantPartitionsAndPaths.size(); i++) {
			String uniformPath = relevantPartitionsAndPaths.get(i).getUniformPath();
			MethodInfoContainer container = containers.get(i);
			if (container == null) {
				continue;
			}
			for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
				uniformPathsAndRegions.add(uniformPath, entry.getKey());
			}
		}
		return uniformPathsAndRegions;
	}

	/** Processes the coverage for one file and collects the executed methods and updated last tested timestamps. */
	private void processCoverageForFile(String partition, String uniformPath, MethodInfoContainer container,
			LineCoverageInfo coverageInfo, TokenElementInfo tokenElementInfo,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps) {
		boolean coveredAtLeastOneMethod = false;

		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(
				tokenElementInfo.getFilterDeletions());
		// Method regions are offsets into filtered text, so each offset is mapped back to the raw
		// text before looking up line numbers.
		LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(tokenElementInfo.getText());

		for (Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
			OffsetBasedRegion region = entry.getKey();
			LineBasedRegion lineBasedRegion = getFilteredLineRegion(offsetTransformer, rawLineOffsetConverter,
					region);
			// Corrects the shared coverage info in place, so the covered lines seen here already
			// exclude filtered lines such as comments.
			correctLineCoverage(coverageInfo, tokenElementInfo);
			// A new stream is built each time because a Stream can only be consumed once by
			// noneMatch.
			Stream<Integer> coveredLines = getCoveredLines(coverageInfo);

			// A method counts as covered if any of its lines is fully or partially covered.
			if (coveredLines.noneMatch(lineBasedRegion::containsPosition)) {
				// If no lines of the method have coverage, but there is still a valid last tested timestamp,
				// we keep that timestamp
				addUpdatedTestInfoData(partition, uniformPath, region, getLastTestTimestamp(partition, uniformPath,
						lastCoverageTimestamps, region));
				continue;
			}

			executedMethods.add(new AssociatedMethodInfo(uniformPath, region, entry.getValue()));
			addUpdatedTestInfoData(partition, uniformPath, region, Optional.of(parameters.commit.getTimestamp()));
			// Must read lastCoverageTimestamps from before this commit; otherwise every covered
			// method would look already tested.
			updateNewlyCoveredMethods(partition, uniformPath, lastCoverageTimestamps, entry, region);
			coveredAtLeastOneMethod = true;
		}
		if (coveredAtLeastOneMethod) {
			coveredPartitionsAndPaths.add(new PartitionAndPath(partition, uniformPath));
		}
	}

	private static Optional<Long> getLastTestTimestamp(String partition, String uniformPath,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps, OffsetBasedRegion region) {
		return Optional.ofNullable(lastCoverageTimestamps.get(
				new Pair<>(partition, new MethodLocation(uniformPath, region))));
	}

	/** Adds a given timestamp to the updated test info data for the given region if that timestamp is present. */
	private void addUpdatedTestInfoData(String partition, String uniformPath, OffsetBasedRegion region,
			Optional<Long> timestamp) {
		timestamp.ifPresent(updatedTimestamp -> updatedTestInfoData.add(
				new AccessKey(partition, uniformPath, region), updatedTimestamp));
	}

	private static void correctLineCoverage(LineCoverageInfo coverageInfo, TokenElementInfo tokenElementInfo) {
		/* Correct the line coverage information using the content as we might have false positives (e.g. counted
		 * coverage of lines that are filtered out like comments). */
		CoverageMetricSynchronizerBase.correctLineCoverage(tokenElementInfo, coverageInfo,
				tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens(), true);
	}

	/**
	 * If the current method is newly covered, it is added to the list of newly covered methods.
	 */
	private void updateNewlyCoveredMethods(String partition, String uniformPath,
			Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps, Entry<OffsetBasedRegion, MethodInfo> entry,
			OffsetBasedRegion region) {
		if (isNewlyCovered(partition, uniformPath, region, entry.getValue(), lastCoverageTimestamps)) {
			// Groups newly covered methods by partition so they can be stored with one call per
			// commit.
			newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
			newlyCoveredMethodsByPartition.get(partition).add(new MethodLocation(uniformPath, region));
		}
	}

	private static Stream<Integer> getCoveredLines(LineCoverageInfo coverageInfo) {
		return Stream.concat(coverageInfo.getFullyCoveredLines().stream(),
				coverageInfo.getPartiallyCoveredLines().stream());
	}

	/** Returns a {@link LineBasedRegion} for the given raw region using the given converters. */
	private static LineBasedRegion getFilteredLineRegion(StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter, SimpleRegion region) {
		// Uses the filtered-to-raw mapping so the line numbers match the raw text on which
		// coverage lines are counted.
		int unfiltertedStart = offsetTransformer.getUnfilteredOffset(region.getStart());
		int lineStart = rawLineOffsetConverter.getLine(unfiltertedStart);

		int unfiltertedEnd = offsetTransformer.getUnfilteredOffset(region.getEnd());
		int lineEnd = rawLineOffsetConverter.getLine(unfiltertedEnd);

		return new LineBasedRegion(lineStart, lineEnd);
	}

	/** Persists the data that was computed by this processor, if there is data to persist. */
	private void persistResults(Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath)
			throws StorageException {
		// Checks the raw coverage map rather than coveredPartitionsAndPaths, so an empty covered
		// list is still stored whenever any changed file had coverage.
		if (!coverageInfosByPartitionAndPath.isEmpty()) {
			deltaIndex.addCoveredFiles(parameters.commit, coveredPartitionsAndPaths);
		}
		if (!executedMethods.isEmpty()) {
			executedMethodIndex.addExecutedMethods(parameters.commit, executedMethods);
		}
		if (!updatedTestInfoData.isEmpty()) {
			// Stored with the commit timestamp as the update time, unlike the carried-over deleted
			// entries, which use 0.
			parameters.getNewLastTestedIndex().setLastTestedTimestamps(updatedTestInfoData,
					parameters.commit.getTimestamp());
		}
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(parameters.commit, newlyCoveredMethodsByPartition);
	}

	/**
	 * Returns whether the given method was newly covered. It is newly covered in two cases: <ul><li>It was never
	 * covered before (no last tested timestamp).</li> <li>It was covered before but the coverage timestamp is earlier
	 * than the last changed timestamp (i.e. test execution happened after the given method was last changed).</li></ul>
	 */
	private static boolean isNewlyCovered(String partition, String uniformPath, OffsetBasedRegion region,
			MethodInfo methodInfo, Map<Pair<String, MethodLocation>, Long> lastCoverageTimestamps) {
		Optional<Long> lastTestTimestamp = getLastTestTimestamp(partition, uniformPath, lastCoverageTimestamps,
				region);

		// Newly covered means the method was never tested, or it changed after its last test. For
		// example, a change at 200 with a last test at 100 counts as newly covered.
		return lastTestTimestamp.isEmpty() || methodInfo.getLastChangedTimestamp() > lastTestTimestamp.get();
	}
}

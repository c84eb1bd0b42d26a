package com.melnevo.index.testgap.index;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** This {@link ITgaDataRetriever} retrieves data for methods that have changes in any of the given {@link #issueIds}. */
public class IssueDataRetriever implements ITgaDataRetriever {

	private final Set<String> issueIds;
	private final List<String> partitions;
	private final CrossAnnotator crossAnnotator;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;

	public IssueDataRetriever(Set<String> issueIds, List<String> partitions,
			TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator) {
		this.issueIds = issueIds;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
	}

	/** Creates a retriever for the changes that are not associated with any issue. */
	public IssueDataRetriever(List<String> partitions, TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) {
		// "[no-issue]" is used as the issue id that collects changes not linked to any issue.
		this(ImmutableSet.of("[no-issue]"), partitions, dataRetrieverIndexes, crossAnnotator);
	}


	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// The set is copied into a list so each issue id lines up with the mapping at the same
		// index in the returned list.
		List<String> issueIds = new ArrayList<>(this.issueIds);

		List<Map<MethodLocation, Long>> mappings = dataRetrieverIndexes.getMethodIssueIndex()
			.getMappingsForIssueIds(issueIds);

		// Methods that were modified in 2 or more issues would be displayed in all
		// of them. So we keep only the issue in which each method was modified the
		// latest.
		Map<MethodLocation, Pair<Long, String>> mergedMapping = mergeMethodLastChangedMappingsWithIssues(issueIds,
				mappings);

		return createUnassessedData(partitions, mergedMapping);
	}

	/**
	 * Constructs a method mapping, which maps all methods changed in the given
	 * {@link #issueIds}, to the date of their last change in one of the issues and
	 * the id of this issue.
	 */
	private static Map<MethodLocation, Pair<Long, String>> mergeMethodLastChangedMappingsWithIssues(List<String> issueIds,
			List<Map<MethodLocation, Long>> mappings) {
		Map<MethodLocation, Pair<Long, String>> mergedMapping = new HashMap<>();

		// pick the item which has the max value in its !!first!! part
		// (method location to Pair<Timestamp, IssueId> mapping)
		CollectionUtils.forEach(issueIds, mappings, (issueId, mapping) -> mapping.forEach(
				(method, lastChanged) -> mergedMapping.merge(method, new Pair<>(lastChanged, issueId),
						pickMaxByLong(ImmutablePair::getFirst))));

		return mergedMapping;
	}

	/**
	 * On equal values the second argument, the newly merged pair, wins, so on a tie the issue
	 * processed later is kept.
	 */
	private static <T> BiFunction<T, T, T> pickMaxByLong(Function<T, Long> longFunction) {
		return (element1, element2) -> {
			if (longFunction.apply(element1) > longFunction.apply(element2)) {
				return element1;
			}
			return element2;
		};
	}

	/**
	 * Uses the given partitions and the given methods with {@link UnassessedTestGapData.UnassessedMethodData#getLastChangeTimestamp() last change
	 * timestamp} per issue to create an {@link UnassessedTestGapData} object.
	 */
	private UnassessedTestGapData createUnassessedData(List<String> partitions,
			Map<MethodLocation, Pair<Long, String>> lastChangeInIssuePerMethod) throws StorageException {

		// Only methods changed in one of the issues are looked up; other methods in the same files
		// are not fetched.
		PairList<String, OffsetBasedRegion> methodPathsAndRegions = lastChangeInIssuePerMethod.keySet().stream()
				.map(location -> new Pair<>(location.getUniformPath(), location.getRegion()))
				.collect(PairList.toPairList());

		// Issue specific methodinfos
		List<AssociatedMethodInfo> issueSpecificMethodInfos = dataRetrieverIndexes.getMethodInfoIndex()
				.getMethodInfosForExactPathsAndRegions(methodPathsAndRegions);
		List<AssociatedMethodTimestamp> issueSpecificTestInfos = dataRetrieverIndexes.getMethodLastTestedIndex()
				.getTestInfosForPartitionsAndPathsAndRegions(partitions, methodPathsAndRegions,
						dataRetrieverIndexes.getPartitionLastUpdateIndex().getPartitionToLastUpdateMap());

		// This data still carries the method-info change timestamps, which are replaced by the
		// issue-specific ones below.
		UnassessedTestGapData dataWithIncorrectLastChangeTimestamps = DataRetrieverUtils.createUnassessedTestGapData(issueSpecificMethodInfos,
				issueSpecificTestInfos, crossAnnotator, dataRetrieverIndexes.getExtendedResourceTypeIndex());

		return fixLastChangeTimestamp(dataWithIncorrectLastChangeTimestamps, lastChangeInIssuePerMethod);
	}

	/**
	 * Updates the {@link UnassessedTestGapData.UnassessedMethodData#getLastChangedInIssueId() last change in issue id} and
	 * the {@link UnassessedTestGapData.UnassessedMethodData#getLastChangeTimestamp() last change time stamp}.
	 */
	private static UnassessedTestGapData fixLastChangeTimestamp(UnassessedTestGapData data,
			Map<MethodLocation, Pair<Long, String>> lastChangeInIssuePerMethod) {
		UnassessedTestGapData fixedData = new UnassessedTestGapData();
		for (UnassessedTestGapData.UnassessedMethodData method : data.getMethods()) {
			// Every method here was looked up by a key from this map, so a missing entry fails
			// here with a NullPointerException, before the assertion runs.
			Long lastChangeTimestamp = lastChangeInIssuePerMethod.get(method.getLocation()).getFirst();
			CCSMAssert.isNotNull(lastChangeTimestamp,
					"Couldn't fix last change timestamp for " + method + ". This is a programming error");

			// The issue id comes from the same merged pair as the timestamp, so both refer to the
			// latest change.
			String lastChangeIssueId = lastChangeInIssuePerMethod.get(method.getLocation()).getSecond();
			fixedData.addMethod(method.withLastChangeInIssueId(lastChangeTimestamp, lastChangeIssueId));
		}
		return fixedData;
	}
}

package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.index.UnassessedTestGapData;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Merges the methods of BW-transformed ABAP paths into one entry per path so each such object is
 * assessed as a whole.
 */
public class TgaAbapBwAggregator {

	/**
	 * Aggregates all methods with a BW path by their uniform path while leaving the other methods untouched. Each
	 * aggregated region spans from offset 0 to the largest end offset of the methods aggregated into it.
	 */
	public UnassessedTestGapData aggregateBwObjects(UnassessedTestGapData unaggregatedData) {
		// partitioningBy always yields both keys, so the two lists below are never null, only
		// possibly empty.
		Map<Boolean, List<UnassessedTestGapData.UnassessedMethodData>> partitionedData = unaggregatedData.getMethods().stream()
				.collect(Collectors.partitioningBy(TgaAbapBwAggregator::hasBwPath));

		List<UnassessedTestGapData.UnassessedMethodData> abapBwData = partitionedData.get(true);
		List<UnassessedTestGapData.UnassessedMethodData> nonAbapBwData = partitionedData.get(false);

		// aggregate data of BW objects and put them together with the remaining data
		List<UnassessedTestGapData.UnassessedMethodData> aggregatedBwInfos = aggregateAll(abapBwData);
		UnassessedTestGapData aggregatedData = new UnassessedTestGapData();
		// Non-BW methods come first, in their original order, followed by one entry per BW path in
		// map iteration order.
		nonAbapBwData.forEach(aggregatedData::addMethod);
		aggregatedBwInfos.forEach(aggregatedData::addMethod);
		return aggregatedData;
	}

	private static List<UnassessedTestGapData.UnassessedMethodData> aggregateAll(List<UnassessedTestGapData.UnassessedMethodData> abapBwData) {
		// Empty input gives an empty map and therefore no aggregated entries.
		Map<String, List<UnassessedTestGapData.UnassessedMethodData>> abapBwDataByUniformPath = abapBwData.stream()
				.collect(Collectors.groupingBy(data -> data.getLocation().getUniformPath()));

		return CollectionUtils.map(abapBwDataByUniformPath.entrySet(),
				entry -> aggregateForOneFile(entry.getKey(), entry.getValue()));
	}

	/**
	 * Aggregates all given methods of one uniform path into a single entry, taking the latest test and change
	 * timestamps, the earliest creation timestamp and the largest end offset.
	 */
	private static UnassessedTestGapData.UnassessedMethodData aggregateForOneFile(String uniformPath,
																   List<UnassessedTestGapData.UnassessedMethodData> methods) {

		// Start values are the neutral elements: "never tested" for the test timestamp, -1 for
		// "never changed" and Long.MAX_VALUE so any real creation time replaces it.
		int aggregatedEndOffset = 0;
		long aggregatedLastTestTimestamp = UnassessedTestGapData.UNTESTED_TIMESTAMP;
		long aggregatedLastChangeTimestamp = -1;
		long aggregatedCreationTimestamp = Long.MAX_VALUE;
		boolean aggregatedIsExecutedByCrossAnnotation = false;

		for (UnassessedTestGapData.UnassessedMethodData method : methods) {
			// For example, methods ending at offsets 120 and 340 give a region from 0 to 340.
			aggregatedEndOffset = Math.max(method.getLocation().getRegion().getEnd(), aggregatedEndOffset);
			aggregatedLastTestTimestamp = Math.max(method.getLastTestTimestamp(), aggregatedLastTestTimestamp);
			aggregatedLastChangeTimestamp = Math.max(method.getLastChangeTimestamp(), aggregatedLastChangeTimestamp);
			aggregatedCreationTimestamp = Math.min(method.getCreationTimestamp(), aggregatedCreationTimestamp);
			// One method executed by cross annotation marks the whole aggregated object as
			// executed.
			aggregatedIsExecutedByCrossAnnotation = aggregatedIsExecutedByCrossAnnotation || method.isExecutedByCrossAnnotation();
		}

		OffsetBasedRegion aggregatedRegion = new OffsetBasedRegion(0, aggregatedEndOffset);

		// The uniform path doubles as the method name of the aggregated entry.
		return new UnassessedTestGapData.UnassessedMethodData(new MethodLocation(uniformPath, aggregatedRegion),
				aggregatedCreationTimestamp, aggregatedLastChangeTimestamp, aggregatedLastTestTimestamp,
				aggregatedIsExecutedByCrossAnnotation, uniformPath);
	}

	private static boolean hasBwPath(UnassessedTestGapData.UnassessedMethodData data) {
		return AbapUtils.isBwTransformedPath(data.getLocation().getUniformPath());
	}

}

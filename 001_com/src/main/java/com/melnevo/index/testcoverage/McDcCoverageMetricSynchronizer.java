/*
 * Computes per-file MC/DC coverable and covered counts for every path in the probe coverage delta
 * and stores them through the base class's storeData. Probe coverage infos are gathered from the
 * partitions the group accepts. If a path has no such info but its content is indexed, the
 * coverable count comes from analyzing the source with McDcCoverableAnalyzer and the covered count
 * is zero. A path found in several partitions keeps the first info seen, and all such paths are
 * logged together as one error.
 */
package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/** This processor synchronizes the MC/DC test coverage metric into the index. */
@ASolmeRioProcessor
public class McDcCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/**
	 * The set of affected paths is appended to this prefix when the error is logged.
	 */
	private static final String MULTIPLE_PARTITIONS_ERROR = "Obtained MC/DC coverage from different partitions for the same files which is not supported. Only used value from one partition. Affected paths: ";

	/** Name of MC/DC coverable metric. */
	public static final String COVERABLE_PARTITION = "test-coverable-mcdc";

	/** Name of MC/DC covered metric. */
	public static final String COVERED_PARTITION = "test-covered-mcdc";

	/** {@inheritDoc} */
	@Override
	protected void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta, KeyDelta probeCoverageDelta,
			CoveragePartitionGroup partitionGroup) throws SolmeRioException {
		// The two lists are filled in step, so each path is added to both or to neither.
		PairList<String, Double> coveredMcDcData = new PairList<>();
		PairList<String, Double> coverableMcDcData = new PairList<>();

		// The paths are copied into a list so that index i addresses the same path here and in
		// elementInfos; the loop relies on getValues returning one entry per path in the same
		// order.
		List<String> uniformPathsToUpdate = new ArrayList<>(getUniformPathsToUpdate(probeCoverageDelta));
		Map<String, ProbeCoverageInfo> coverageInfosByPath = getCoverageInfosByPath(uniformPathsToUpdate,
				partitionGroup);
		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPathsToUpdate);

		for (int i = 0; i < uniformPathsToUpdate.size(); i++) {
			String uniformPath = uniformPathsToUpdate.get(i);
			ProbeCoverageInfo coverageInfo = coverageInfosByPath.get(uniformPathsToUpdate.get(i));
			TokenElementInfo elementInfo = elementInfos.get(i);

			// Without probe coverage the file still gets metrics: the coverable count comes from
			// analyzing its source, and covered is 0, so its coverable probes show as uncovered.
			if (coverageInfo == null) {
				if (elementInfo != null) {
					coverableMcDcData.add(uniformPath,
							(double) new McDcCoverableAnalyzer().analyze(elementInfo).getCoverableCount());
					coveredMcDcData.add(uniformPath, 0.0);
				}
				// A path with neither probe coverage nor indexed content gets no entry in either
				// list.
				continue;
			}

			coverableMcDcData.add(uniformPath, (double) coverageInfo.getCoverableCount());
			coveredMcDcData.add(uniformPath, (double) coverageInfo.getCoveredCount());
		}

		storeData(coverableMcDcData, coveredMcDcData, partitionGroup);
	}

	/**
	 * Obtains and merges all probe coverage infos. Error handling is performed for
	 * duplicates.
	 *
	 * @return a map from path to coverage info for this path
	 * @throws StorageException if the storage layer throws an exception
	 */
	private Map<String, ProbeCoverageInfo> getCoverageInfosByPath(List<String> uniformPathsToUpdate,
			CoveragePartitionGroup partitionGroup) throws StorageException {
		Set<String> seenPaths = new HashSet<>();
		Set<String> uniformPathsWithMultiplePartitions = new HashSet<>();
		Map<String, ProbeCoverageInfo> coverageInfosByPath = new HashMap<>();
		// Only partitions of the line coverage index that the group accepts are considered; if
		// none remain, the empty map sends every path to the analyzer fallback in the caller.
		List<String> partitions = partitionGroup.filterPartitions(lineCoverageIndex.getPartitions());
		if (partitions.isEmpty()) {
			return coverageInfosByPath;
		}

		Map<String, Map<String, ProbeCoverageInfo>> partitionsToPathsAndCoverage = probeCoverageIndex
				.getCoverageInfos(partitions, uniformPathsToUpdate);

		// The first partition in the map's key iteration order that holds info for a path is the
		// one kept.
		for (String partition : partitionsToPathsAndCoverage.keySet()) {
			for (String anUniformPathsToUpdate : uniformPathsToUpdate) {
				ProbeCoverageInfo coverageInfo = partitionsToPathsAndCoverage.get(partition)
						.get(anUniformPathsToUpdate);
				if (coverageInfo == null) {
					continue;
				}
				// Set.add returns false for an already seen path, so later partitions never
				// overwrite the kept info; the path is only recorded for the error log.
				if (seenPaths.add(anUniformPathsToUpdate)) {
					coverageInfosByPath.put(anUniformPathsToUpdate, coverageInfo);
				} else {
					uniformPathsWithMultiplePartitions.add(anUniformPathsToUpdate);
				}
			}
		}

		// One error lists all duplicated paths; the update still goes on with the kept values.
		if (!uniformPathsWithMultiplePartitions.isEmpty()) {
			getLogger().error(MULTIPLE_PARTITIONS_ERROR + uniformPathsWithMultiplePartitions);
		}

		return coverageInfosByPath;
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_PARTITION;
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_PARTITION;
	}

}

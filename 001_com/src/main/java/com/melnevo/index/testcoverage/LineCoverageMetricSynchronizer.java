/*
 * Turns corrected line coverage into two metrics per uniform path, covered lines and coverable
 * lines. The base class calls the update once for each partition group. The values are written
 * through the shared storeData, which puts covered counts into the group's covered partition and
 * coverable counts into the coverable lines partition.
 */
package com.melnevo.index.testcoverage;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor that synchronizes coverage information with line coverage metrics.
 */
@ASolmeRioProcessor
public class LineCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Name of the coverable lines partition. */
	public static final String COVERABLE_LINES_PARTITION = "test-coverable-lines";

	/** Name of the covered lines partition. */
	public static final String COVERED_LINES_PARTITION = "test-covered-lines";

	/** {@inheritDoc} */
	@Override
	protected void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta, KeyDelta probeCoverageDelta,
			CoveragePartitionGroup partitionGroup) throws StorageException {

		// Passing false drops method-accurate reports, so only line-accurate coverage is merged
		// into these metrics.
		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, false);
		PairList<String, Double> coveredLinesData = new PairList<>();
		PairList<String, Double> coverableLinesData = new PairList<>();

		// Each path adds one entry to both lists, so covered and coverable values stay aligned by
		// position.
		for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
			LineCoverageInfo coverageInfo = coverageInfoPair.getSecond();
			String uniformPath = coverageInfoPair.getFirst();

			coveredLinesData.add(uniformPath, coverageInfo.getCoveredLines());
			coverableLinesData.add(uniformPath, (double) coverageInfo.getCoverableLines());
		}

		// Nothing is written when no path needs updating. The coverable partition is written only
		// on the first storing call; later groups write only their covered values.
		storeData(coverableLinesData, coveredLinesData, partitionGroup);
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_LINES_PARTITION;
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_LINES_PARTITION;
	}

}

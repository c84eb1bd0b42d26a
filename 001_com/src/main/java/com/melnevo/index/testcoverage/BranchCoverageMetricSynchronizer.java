/*
 * Collects the branch structure of every path touched by the content or line-coverage delta, then
 * turns each path's line coverage into a coverable and a covered branch count written to two
 * partitions. process() fills the branchCoverage map before delegating to the base class, and
 * updateCoverageMetrics looks each path up in that map. Paths with no entry get a one-branch
 * fallback estimate instead of an analyzed count.
 */
package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Takes full or incremental line coverage data and calculates branch coverage metrics from it.
 */
@ASolmeRioProcessor
public class BranchCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

    /** Name of the partition storing coverable branches. */
    public static final String COVERABLE_BRANCHES_PARTITION = "test-coverable-branches";

    /** Name of the partition storing covered branches. */
    public static final String COVERED_BRANCHES_PARTITION = "test-covered-branches";

    /** Maps uniform paths to their coverable branch info. */
    private final Map<String, CoverableBranchAnalyzer.CoverableBranchInfo> branchCoverage = new HashMap<>();

    /** {@inheritDoc} */
    @Override
    public Void process() throws SolmeRioException {
        List<String> deltaKeys = getDeltaKeys();
        // With an empty delta no branch analysis runs, but base processing still runs.
        if (!deltaKeys.isEmpty()) {
            collectBranchCoverage(deltaKeys);
        }
        return super.process();
    }

    /** Collect data about coverable branches for all given file paths */
    private void collectBranchCoverage(List<String> uniformPaths) throws SolmeRioException {
        List<TokenElementInfo> tokenElementInfos = contentIndex.getValues(uniformPaths, false);
        CoverableBranchAnalyzer branchAnalyzer = new CoverableBranchAnalyzer();
        for (TokenElementInfo tokenElement : tokenElementInfos) {
            // Null entries and languages without conditional-statement support get no map entry,
            // so calculateBranchCoverage later uses its fallback for those paths.
            if (tokenElement != null && ConditionalStatementSubtypes.supportsLanguage((tokenElement.getLanguage()))) {
                CoverableBranchAnalyzer.CoverableBranchInfo branchInfo = branchAnalyzer.getBranchInfo(tokenElement);
                branchCoverage.put(tokenElement.getUniformPath(), branchInfo);
            }
        }
    }

    /**
     * Returns the keys that are affected by the content and coverage deltas. Besides added and changed keys, this also
     * includes keys deleted from the line coverage.
     */
    private List<String> getDeltaKeys() {
        // splitKeys turns the line-coverage keys into values that are unioned with the plain
        // content keys below; deleted coverage keys are included as well.
        List<String> lineCoverageChangedKeys =
                PartitionIndexBase.splitKeys(lineCoverageDelta.getAddedOrChangedKeysAsStrings()).getValues();
        List<String> lineCoverageDeletedKeys =
                PartitionIndexBase.splitKeys(lineCoverageDelta.getDeletedKeysAsStrings()).getValues();
        // unionSet drops duplicates, so a path that changed in both content and coverage is
        // analyzed only once.
        return new ArrayList<>(CollectionUtils.unionSet(contentDelta.getAddedOrChangedKeysAsStrings(),
                lineCoverageChangedKeys, lineCoverageDeletedKeys));
    }

    /** {@inheritDoc} */
    @Override
    protected void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta, KeyDelta probeCoverageDelta,
            CoveragePartitionGroup partitionGroup) throws StorageException {
        PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, false);
        PairList<String, Double> coverableBranchesData = new PairList<>();
        PairList<String, Double> coveredBranchesData = new PairList<>();
        // Each path adds exactly one entry to each data list, keeping the coverable and covered
        // lists aligned by path.
        for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
            calculateBranchCoverage(coverageInfoPair.getFirst(), coverageInfoPair.getSecond(), coverableBranchesData,
                    coveredBranchesData);
        }

        // Both partitions are written together, only after every path has been processed.
        storeData(coverableBranchesData, coveredBranchesData, partitionGroup);
    }

    /** Calculates test branch coverage for a single code unit and writes it to the partition data. */
    private void calculateBranchCoverage(String uniformPath, LineCoverageInfo lineCoverageInfo,
            PairList<String, Double> coverableBranchesData, PairList<String, Double> coveredBranchesData) {
        CoverableBranchAnalyzer.CoverableBranchInfo coverableBranchInfo = branchCoverage.get(uniformPath);
        // No map entry means the path was not analyzed; for example 12 coverable lines give
        // coverable 1 and covered 0, while 0 coverable lines give 0 and 0.
        if (coverableBranchInfo == null) {
            // no branch info available, count at most one uncovered branch
            coveredBranchesData.add(uniformPath, 0.0);
            coverableBranchesData.add(uniformPath, (double) Math.min(1, lineCoverageInfo.getCoverableLines()));
        } else {
            List<CodeBranch> coverableBranchInfos = coverableBranchInfo.getCodeBranches();
            LineCoverageToBranchCoverageConverter converter =
                    new LineCoverageToBranchCoverageConverter(lineCoverageInfo, coverableBranchInfos, getLogger());
            int coveredBranchCount = converter.calculateNumberOfCoveredBranches();
            int coverableBranchCount = coverableBranchInfos.size();
            // For C/C++ paths selected by this filter, the count shrinks to branches where the
            // branch or its counter branch spans at least one line with coverage data. If the file
            // has no such line at all, every branch still counts.
            if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath)) {
                coverableBranchCount = BMWBranchCoverageAdjuster.calculateAdjustedCoverableBranchCount(
                        coverableBranchInfos, lineCoverageInfo, getLogger());
            }
            // This clamp keeps covered from ever exceeding coverable in stored data; for example
            // covered 5 against coverable 4 logs an error and stores 5 and 5.
            if (coveredBranchCount > coverableBranchCount) {
                getLogger().error("Branch coverage error for " + uniformPath
                        + ": coveredBranchCount = " + coveredBranchCount
                        + " coverableBranchCount = " + coverableBranchCount);
                coverableBranchCount = coveredBranchCount;
            }
            coverableBranchesData.add(uniformPath, (double) coverableBranchCount);
            coveredBranchesData.add(uniformPath, (double) coveredBranchCount);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getCoverablePartitionName() {
        return COVERABLE_BRANCHES_PARTITION;
    }

    /** {@inheritDoc} */
    @Override
    protected String getDefaultCoveredPartitionName() {
        return COVERED_BRANCHES_PARTITION;
    }
}

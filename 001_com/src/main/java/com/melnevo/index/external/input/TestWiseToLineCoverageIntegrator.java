package com.melnevo.index.external.input;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Converting testwise coverage information to line coverage and storing it inside of the session.
 * <p>
 * This class stores the internal (test-)state to process multiple {@link ExternalAnalysisImportInfos}s.
 */
class TestWiseToLineCoverageIntegrator {

    private final ExternalAnalysisImportSessionIndex sessionIndex;
    private final PathCorrector pathCorrector;
    /**
     * Accumulated across every convert call until persistState; never cleared, so each persist
     * writes everything gathered so far.
     */
    private final Map<String, LineCoverageInfo> aggregatedLineCoverageByOriginalPath = new HashMap<>();

    /**
     * Constructor.
     */
    public TestWiseToLineCoverageIntegrator(ExternalAnalysisImportSessionIndex sessionIndex,
            PathCorrector pathCorrector) {
        this.sessionIndex = sessionIndex;
        this.pathCorrector = pathCorrector;
    }

    /**
     * Converts testwise coverage to line coverage and persists these changes into the state of this converter.
     *
     * @param importInfos all infos that should be converted.
     */
    public void convertTestWiseCoverageToLineCoverage(List<ExternalAnalysisImportInfos> importInfos)
            throws AssertionError {
        for (ExternalAnalysisImportInfos testArtifactPath : importInfos) {
            for (ExternalAnalysisImportInfoMultiFileRangeCoverage testwiseInfo : testArtifactPath
                    .filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
                // delegate conversion to the object-specific implementation
                testwiseInfo.appendLineCoverageTo(aggregatedLineCoverageByOriginalPath);
            }
        }
    }

    /**
     * Persists the current state of the converter into the underlying session.
     *
     * @param session the session to persist the converted line coverage into.
     * @return the set of new import info paths for the uniform paths included in the created line coverage.
     */
    public Set<ImportInfoPath> persistState(
            ExternalAnalysisSessionInfo session)
            throws StorageException {
        // All aggregated paths go into one container; insertAndMergeImportInfos then splits it per
        // path and merges with stored line coverage.
        ExternalAnalysisImportInfos newInfo = new ExternalAnalysisImportInfos();
        for (String path : aggregatedLineCoverageByOriginalPath.keySet()) {
            newInfo.addInfo(new ExternalAnalysisImportInfoLineCoverage(path,
                    aggregatedLineCoverageByOriginalPath.get(path)));
        }

        sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(newInfo));
        // Only the paths touched by this converter are returned, case-corrected so callers can use
        // them alongside the other corrected paths.
        return new HashSet<>(pathCorrector.correctPaths(aggregatedLineCoverageByOriginalPath
                .keySet()));
    }
}

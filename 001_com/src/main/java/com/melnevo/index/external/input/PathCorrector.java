/*
 * Turns incoming uniform paths into pairs of a case-corrected path and the path the lookup picks
 * for it. Each path is first recased against the known paths given at construction. Then, unless
 * it is a test artifact, process path or raw report path, it goes to the lookup. Paths whose
 * lookup throws are logged and left out of the result.
 */
package com.melnevo.index.external.input;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Corrects the casing of paths to match their known cased counterparts using the path lookup mechanism.
 */
class PathCorrector {

    private final IMatchingPathsLookup matchingPathsLookup;
    private final ILogger logger;

    /**
     * Exact-match set, checked before the case-insensitive one so that correctly cased paths skip
     * it.
     */
    private final Set<String> knownUniformPaths;
    private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

    /**
     * Constructor.
     */
    public PathCorrector(IMatchingPathsLookup matchingPathsLookup, ILogger logger, List<String> knownUniformPaths) {
        this.matchingPathsLookup = matchingPathsLookup;
        this.logger = logger;
        this.knownUniformPaths = new HashSet<>(knownUniformPaths);
        caseInsensitiveUniformPaths.addAll(knownUniformPaths);
    }

    /**
     * Corrects the path casing to point to the known artifact if available for non-test artifacts.
     */
    public Set<ImportInfoPath> correctPaths(Collection<String> uniformPaths) {
        Set<ImportInfoPath> correctedPaths = new HashSet<>();
        // Recasing comes first, so the original side of each pair is already the recased path, not
        // the caller's input.
        for (String path : CollectionUtils.map(uniformPaths, this::correctCasing)) {
            if (TestArtifactUtils.isTestArtifact(path)
                    || path.startsWith(ExternalProcessConstants.PROCESS_PATH_NAME)
                    || ExternalAnalysisImportInfoReport.isRawReportPath(path)) {
                // These paths bypass the lookup and map to themselves.
                correctedPaths.add(new ImportInfoPath(path, path));
                continue;
            }
            try {
                Optional<String> lookedUpPath = matchingPathsLookup.lookupBestPath(path);
                // An empty lookup result keeps the recased path as the corrected one.
                correctedPaths.add(new ImportInfoPath(path, lookedUpPath.orElse(path)));
            } catch (StorageException e) {
                // The path is dropped from the returned set instead of failing the whole call.
                logger.error(
                        "Couldn't access the pathLookupIndex to return the best match for path: " + path, e);
            }
        }
        return correctedPaths;
    }

    /**
     * Correct the casing of the given path to match a known path in a case-insensitive manner.
     */
    private String correctCasing(String uniformPath) {
        if (TestArtifactUtils.isTestArtifact(uniformPath) || knownUniformPaths.contains(uniformPath)) {
            return uniformPath;
        }
        // Unknown in any casing: the path is returned as given.
        if (!caseInsensitiveUniformPaths.contains(uniformPath)) {
            return uniformPath;
        }
        return caseInsensitiveUniformPaths.get(uniformPath);
    }
}

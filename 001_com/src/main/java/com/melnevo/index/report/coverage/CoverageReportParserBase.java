package com.melnevo.index.report.coverage;

import com.google.common.collect.Lists;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * SolmeRio report parser for processing coverage reports. This report parser
 * includes:
 * <ul>
 * <li>line coverage</li>
 * <li>probe coverage</li>
 * <li>testwise coverage</li>
 * </ul>
 */
public abstract class CoverageReportParserBase extends ReportParserBase {

	/** The maximum size of TokenElements that are looked up at once. */
	private static final int MAX_BATCH_TOKEN_ELEMENTS_SIZE = 1000;

	/** Coverage data collector. */
	private CoverageInfoRetriever coverageInfoRetriever;

	/**
	 * Each reset starts with an empty retriever, so coverage collected before the reset is
	 * dropped.
	 */
	@Override
	protected void resetState() {
		coverageInfoRetriever = createCoverageInfoRetriever();
	}

	/** Returns an instance of {@link CoverageInfoRetriever} for usage in this parser. */
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		return new CoverageInfoRetriever();
	}

	/**
	 * The path is ignored. Every report parsed before the next reset adds to the same retriever.
	 */
	@Override
	public final void parseReport(String report, Optional<String> path) throws ReportParserException {
		parseCoverageReport(report, coverageInfoRetriever);
	}

	/**
	 * Just like {@link ReportParserBase#getInfos()}, this method returns the
	 * import info objects for the report. The coverage import additionally checks
	 * whether any data could be found and logs a warning if none was found.
	 */
	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		ExternalAnalysisImportInfos infos = super.getInfos();
		// This only warns. The infos are returned even when no coverage path was collected.
		if (coverageInfoRetriever.getAllPaths().isEmpty()) {
			LOGGER.warn(getClass().getSimpleName() + ": No coverage data found. Please check report format.");
		}
		return infos;
	}

	/**
	 * The subclass-specific parsing step. Collects coverage and other data into
	 * given {@link CoverageInfoRetriever}.
	 */
	protected abstract void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException;

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		Map<String, String> pathInMelnevoToPathInReport = getPathMapping(coverageInfoRetriever.getAllPaths());
		Set<String> nonExistentPaths = new HashSet<>();

		// Line coverage must be built first because it fills nonExistentPaths, which is then
		// removed from the mapping before probe and testwise coverage are built.
		List<ExternalAnalysisImportInfo<?>> importInfos = createLineCoverageImportInfos(
				coverageInfoRetriever.getAllLineCoverage(), pathInMelnevoToPathInReport, nonExistentPaths);

		logNonExistentPaths(nonExistentPaths);

		// We remove all files that do not exist before creating other coverage types
		// such as MultiFileRangeCoverage or ProbeCoverage
		pathInMelnevoToPathInReport.keySet().removeAll(nonExistentPaths);

		importInfos.addAll(createProbeCoverageImportInfos(coverageInfoRetriever.getAllProbeCoverage(),
				pathInMelnevoToPathInReport));
		importInfos.addAll(createTestwiseCoverageImportInfos(coverageInfoRetriever.getAllTestwiseCoverage(),
				pathInMelnevoToPathInReport));
		return new ExternalAnalysisImportInfos(importInfos);
	}

	/**
	 * Warns for the first 100 paths, writes one summary line at the 101st, and logs the rest at
	 * debug. For example, 250 paths give 100 warnings, one "150 more" line and 150 debug lines.
	 * The paths come from a HashSet, so which ones are warned about is not defined.
	 */
	private void logNonExistentPaths(Set<String> nonExistentPaths) {
		if (nonExistentPaths.isEmpty()) {
			return;
		}
		int numberOfNonExistentFilesToLog = 100;
		LOGGER.warn("Kept only the line coverage of " + nonExistentPaths.size() + " non-existent files!");

		int i = 0;
		for (String nonExistentPath : nonExistentPaths) {
			String message = "Kept only the line coverage of non-existent file: " + nonExistentPath;
			if (i == numberOfNonExistentFilesToLog) {
				LOGGER.warn("Kept only the line coverage of " + (nonExistentPaths.size() - numberOfNonExistentFilesToLog)
						+ " more non-existent files. To see all paths turn on debug logging.");
			}
			if (i < numberOfNonExistentFilesToLog) {
				LOGGER.warn(message);
			} else {
				LOGGER.debug(message);
			}
			i++;
		}
	}

	private List<ExternalAnalysisImportInfo<?>> createLineCoverageImportInfos(
			Map<String, LineCoverageInfo> lineCoverageData, Map<String, String> pathInMelnevoToPathInReport,
			Set<String> nonExistentPaths) throws StorageException {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		// With no line coverage, nonExistentPaths stays empty. Probe and testwise coverage then
		// keep every mapped path, including files the index does not know.
		if (lineCoverageData.size() == 0) {
			return importInfos;
		}

		// The callback runs for every mapped path, including paths that have only probe or
		// testwise coverage. A null token element means the index has no entry for the path.
		lookupTokenElementsChunked(pathInMelnevoToPathInReport.keySet(), (pathInMelnevo, tokenElement) -> {
			String pathInReport = pathInMelnevoToPathInReport.get(pathInMelnevo);
			LineCoverageInfo lineCoverage = lineCoverageData.get(pathInReport);
			if (tokenElement == null) {
				// The line coverage of a file not (yet) in the repository is kept as reported, for the
				// persister of the upload to store once a commit before the upload's time adds the file
				nonExistentPaths.add(pathInMelnevo);
			} else if (lineCoverage != null) {
				// Subclasses may adjust the coverage info as required, for example by skipping
				// the header or footer lines
				adjustCoverageToEntities(tokenElement, lineCoverage);
			}
			// Line coverage is kept for known and unknown files alike. Only known files pass
			// through adjustCoverageToEntities.
			if (lineCoverage != null) {
				importInfos.add(new ExternalAnalysisImportInfoLineCoverage(pathInMelnevo, lineCoverage));
			}
		});
		return importInfos;
	}

	/**
	 * Looks up the token elements in chunks and calls a callback for each
	 * resolved {@link TokenElementInfo}.
	 *
	 * @param uniformPaths
	 *            the Melnevo paths of the elements to load
	 * @param callback
	 *            the callback with the loaded data
	 */
	private void lookupTokenElementsChunked(Set<String> uniformPaths,
			BiConsumer<String, TokenElementInfo> callback) throws StorageException {
		// Looks paths up in batches of at most 1000; for example, 2500 paths take three lookups of
		// 1000, 1000 and 500.
		List<List<String>> uniformPathsInChunks = Lists.partition(new ArrayList<>(uniformPaths),
				MAX_BATCH_TOKEN_ELEMENTS_SIZE);
		for (List<String> keys : uniformPathsInChunks) {
			List<TokenElementInfo> tokenElementInfos = tokenElementIndex.getValues(keys);
			CollectionUtils.forEach(keys, tokenElementInfos, callback);
		}
	}

	/**
	 * This implementation does nothing. Subclasses may override this if they
	 * wish to adjust/clear parts of the coverage data for the given element.
	 */
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// intentionally empty, subclasses may override
	}

	/**
	 * Create all probe coverage import infos.
	 */
	private static List<ExternalAnalysisImportInfo<?>> createProbeCoverageImportInfos(
			Map<String, ProbeCoverageInfo> probeCoverageData, Map<String, String> pathInMelnevoToPathInReport) {

		// Only paths still in the mapping are used. When line coverage exists, unknown files have
		// already been removed from it.
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		if (probeCoverageData.size() == 0) {
			return importInfos;
		}

		for (Map.Entry<String, String> paths : pathInMelnevoToPathInReport.entrySet()) {
			String pathInMelnevo = paths.getKey();
			String pathInReport = paths.getValue();
			ProbeCoverageInfo probeCoverage = probeCoverageData.get(pathInReport);
			if (probeCoverage != null) {
				importInfos.add(new ExternalAnalysisImportInfoProbeCoverage(pathInMelnevo, probeCoverage));
			}
		}
		return importInfos;
	}

	/**
	 * Create all testwise coverage import infos.
	 */
	private static List<ExternalAnalysisImportInfo<?>> createTestwiseCoverageImportInfos(
			Map<String, TestInfoContainer> testwiseCoverageData, Map<String, String> pathInMelnevoToPathInReport) {

		if (testwiseCoverageData.size() == 0) {
			return new ArrayList<>();
		}

		// Change all paths in all tests to their Melnevo-compatible variants
		for (TestInfoContainer testInfoContainer : testwiseCoverageData.values()) {
			// Rewrites each container in place, replacing every report path with its Melnevo path.
			for (Map.Entry<String, String> paths : pathInMelnevoToPathInReport.entrySet()) {
				String pathInMelnevo = paths.getKey();
				String pathInReport = paths.getValue();
				testInfoContainer.coverageInfo.changeFilePath(pathInReport, pathInMelnevo);
			}
		}

		// Convert the data to the import format
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		for (Map.Entry<String, TestInfoContainer> testwiseCoverageEntry : testwiseCoverageData.entrySet()) {
			UniformPath testUniformPath = TestUniformPathUtils.convertToUniformPath(testwiseCoverageEntry.getKey());
			TestInfoContainer testInfoContainer = testwiseCoverageEntry.getValue();

			// Test details are always added, while coverage and execution entries are added only
			// when present.
			importInfos.add(new ExternalAnalysisImportInfoTestDetails(testUniformPath,
					testInfoContainer.getTestDetails()));

			if (testInfoContainer.hasCoverage()) {
				importInfos.add(
						new ExternalAnalysisImportInfoMultiFileRangeCoverage(testUniformPath, testInfoContainer.coverageInfo));
			}

			if (testInfoContainer.hasTestExecution()) {
				importInfos.add(new ExternalAnalysisImportInfoTestExecution(testUniformPath,
						testInfoContainer.getTestExecution()));
			}
		}
		return importInfos;
	}

	/**
	 * Returns a mapping from Melnevo paths to report paths. If several report
	 * paths resolve to the same Melnevo path, the mapping with the longest
	 * common suffix is preferred, compared in lower case. A report path that
	 * matches no known path is kept as it is (a commit pushed later may add the file).
	 */
	private Map<String, String> getPathMapping(Collection<String> reportPaths) throws StorageException {
		// A report path that does not resolve maps to itself, so its Melnevo path equals the
		// report path.
		Map<String, String> pathInMelnevoToPathInReport = new HashMap<>();
		for (String reportPath : reportPaths) {
			Optional<String> pathInMelnevo = resolvePath(reportPath).or(() -> Optional.of(reportPath));
			if (pathInMelnevoToPathInReport.containsKey(pathInMelnevo.get())) {
				// Several report paths resolve to the same Melnevo path
				String existingMappedPath = pathInMelnevoToPathInReport.get(pathInMelnevo.get());
				// Only the candidate is lower-cased here; the existing path is lower-cased inside
				// isBetterPathMapping.
				if (isBetterPathMapping(reportPath.toLowerCase(), pathInMelnevo.get(), existingMappedPath)) {
					pathInMelnevoToPathInReport.put(pathInMelnevo.get(), reportPath);
				}
			} else {
				pathInMelnevoToPathInReport.put(pathInMelnevo.get(), reportPath);
			}
		}
		return pathInMelnevoToPathInReport;
	}

	/**
	 * A longer common suffix wins. For example, for "src/a/Foo.java", an existing "x/b/Foo.java"
	 * shares 9 characters ("/Foo.java") and the candidate "lib/src/a/Foo.java" shares 14, so the
	 * candidate replaces it.
	 */
	private static boolean isBetterPathMapping(String lowerCasedReportPath, String pathInMelnevo,
											   String existingMappedPath) {
		int existingSuffixLength = StringUtils
				.longestCommonSuffix(pathInMelnevo.toLowerCase(), existingMappedPath.toLowerCase()).length();
		int candidateSuffixLength = StringUtils
				.longestCommonSuffix(lowerCasedReportPath, pathInMelnevo.toLowerCase()).length();
		if (existingSuffixLength != candidateSuffixLength) {
			return candidateSuffixLength > existingSuffixLength;
		} else {
			// On a suffix tie the shorter report path wins. With equal lengths the existing
			// mapping stays, so the outcome depends on the order of reportPaths.
			return lowerCasedReportPath.length() < existingMappedPath.length();
		}
	}
}

/*
 * Reads a testwise coverage JSON report into a CoverageInfoRetriever, creating one test entry per
 * test and attaching its line coverage. parseCoverageReport copies each test's metadata, then
 * hands its path list to collectCoverage. collectCoverage builds a file path from each root and
 * file name, resolves it, and expands the covered-lines string through parseLineNumbers. Files and
 * source paths that do not resolve are skipped.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.index.report.coverage.CoverageReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.List;
import java.util.StringTokenizer;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IntList;
import org.solmerio.lib.commons.string.StringUtils;

/** Parses test wise coverage format. */
public class TestwiseCoverageReportParser extends CoverageReportParserBase {

	/**
	 * Parses a {@link TestwiseCoverageReport} into the given
	 * {@link CoverageInfoRetriever}.
	 */
	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			// Any SolmeRioException from deserialization or storage is rethrown as
			// ReportParserException in the catch below.
			TestwiseCoverageReport testwiseCoverage = JsonUtils.deserializeFromJson(report,
					TestwiseCoverageReport.class);
			for (TestInfo test : testwiseCoverage.tests) {
				TestInfoContainer currentTestInfo = coverageInfoRetriever
						.createTestwiseCoverageInfo(StringPool.intern(test.uniformPath));
				// The source path is set only when resolvePath finds a match; otherwise the
				// container keeps its default.
				resolvePath(StringPool.intern(test.sourcePath)).ifPresent(currentTestInfo::setSourcePath);
				currentTestInfo.setContent(test.content);
				currentTestInfo.setDurationSeconds(test.duration);
				currentTestInfo.setResult(test.result);
				currentTestInfo.setMessage(test.message);
				collectCoverage(test.paths, currentTestInfo.coverageInfo);
			}
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Collects coverage info for the given test and adds it to the given coverage
	 * info object.
	 */
	private void collectCoverage(List<PathCoverage> paths,
			MultiFileRangeCoverageInfo coverageInfo) throws StorageException {
		// paths starts as an empty list, but becomes null when the JSON holds an explicit "paths":
		// null.
		if (paths == null) {
			return;
		}

		for (PathCoverage path : paths) {
			for (FileCoverage file : path.files) {
				// Joins the report's root path and file name with a "/" separator before
				// resolution.
				String pathFromReport = StringUtils.addPrefix(file.fileName, "/", path.path);
				// Files whose path cannot be resolved contribute no coverage and raise no error.
				resolvePath(pathFromReport).ifPresent(uniformPath -> {
					IntList lines = parseLineNumbers(file.coveredLines);
					coverageInfo.addLineCoverage(StringPool.intern(uniformPath), lines);
				});

			}
		}
	}

	/**
	 * Parses a comma separated string of line numbers (or line ranges) into a
	 * list.
	 */
	private static IntList parseLineNumbers(String lineNumbersString) {
		// StringTokenizer drops empty tokens, so "3,,5" yields 3 and 5, and an empty string yields
		// an empty list.
		StringTokenizer tokenizer = new StringTokenizer(lineNumbersString, ",");
		IntList lineNumbers = new IntList();

		while (tokenizer.hasMoreTokens()) {
			String potentialLineRange = tokenizer.nextToken();
			// A token without "-" is a single line, e.g. "3" adds 3.
			if (!potentialLineRange.contains("-")) {
				int start = Integer.parseInt(potentialLineRange);
				lineNumbers.add(start);
			} else {
				// A range token expands inclusively, e.g. "5-7" adds 5, 6 and 7. If the start
				// exceeds the end, the loop adds nothing. A non-numeric bound throws
				// NumberFormatException.
				String[] rangeBounds = potentialLineRange.split("-");
				CCSMAssert.isTrue(rangeBounds.length == 2,
						"Line number pattern " + potentialLineRange + " is invalid in: " + lineNumbersString);
				int start = Integer.parseInt(rangeBounds[0]);
				int end = Integer.parseInt(rangeBounds[1]);
				for (int lineNumber = start; lineNumber <= end; lineNumber++) {
					lineNumbers.add(lineNumber);
				}
			}
		}
		return lineNumbers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void adjustCoverageToEntities(TokenElementInfo element,
			LineCoverageInfo coverage) {
		// Line coverage is aligned to the element's top-level entities, with preprocessor tokens
		// excluded.
		TestCoverageUtils.adjustCoverageToStatements(coverage,
				element.getShallowEntitiesWithoutPreprocessorTokens());
	}
}

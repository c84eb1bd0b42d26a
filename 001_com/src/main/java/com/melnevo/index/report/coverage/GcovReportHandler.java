package com.melnevo.index.report.coverage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Processes module gcov reports in the plain textual gcov format.
 * </p>
 */
public class GcovReportHandler {

	/**
	 * Pattern for matching the gcov report line storing if a branch was taken.
	 */
	private static final Pattern BRANCH_TAKEN_PATTERN = Pattern.compile("taken (\\d+)");

	/** The coverage info retriever. */
	private final CoverageInfoRetriever lineCoverageInfoRetriever;

	/**
	 * Coverage info for current file. Gcov writes information per file and this is
	 * where we store information for the current file.
	 */
	private LineCoverageInfo currentCoverageInfo = null;

	/** Prefix used in the gcov file to mark the source file. */
	private static final String SOURCE_PREFIX = "Source:";

	/** Constructor */
	public GcovReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever) {
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/**
	 * Handles a gcov report in the form of a long string.
	 *
	 */
	public void handleReport(String report) throws SolmeRioException {

		List<String> lines = StringUtils.splitLinesAsList(report);

		for (int i = 0; i < lines.size(); ++i) {

			String[] parts = lines.get(i).split(":", 3);

			if (parts.length == 3) {
				// A non-numeric line field throws a NumberFormatException out of handleReport.
				int lineNumber = Integer.parseInt(parts[1].trim());
				if (lineNumber == 0) {
					if (parts[2].startsWith(SOURCE_PREFIX)) {
						currentCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(
								StringUtils.stripPrefix(parts[2], SOURCE_PREFIX));
					}
				} else {

					if (currentCoverageInfo == null) {
						throw new SolmeRioException("Missing 'Source:' at start of file!");
					}
					updateCoverageInfo(parts[0].trim(), lineNumber, lines, i);
				}
			}
		}
	}

	/** Updates coverage info after parsing one line. */
	private void updateCoverageInfo(String prefix, int lineNumber, List<String> reportLines, int reportLineNumber) {

		int branchTaken = 0;
		int branchNotTaken = 0;

		// Reads the call and branch lines following the source line and stops at the first line of
		// any other kind.
		for (int i = reportLineNumber + 1; i < reportLines.size(); i++) {
			String line = reportLines.get(i);
			if (line.startsWith("call")) {
				continue;
			} else if (line.startsWith("branch")) {
				Matcher matcher = BRANCH_TAKEN_PATTERN.matcher(line);
				// A branch line without "taken N", or with N equal to 0, counts as not taken.
				if (matcher.find() && Long.parseLong(matcher.group(1)) > 0) {
					branchTaken++;
				} else {
					branchNotTaken++;
				}
			} else {
				break;
			}
		}

		// "-" means no data and "#" (as in "#####") means not executed. A line is partial only
		// when it has both taken and untaken branches; otherwise it is fully covered, including
		// lines without branches.
		if (prefix.equals("-")) {
			// for this line no coverage information is available
		} else if (prefix.startsWith("#")) {
			currentCoverageInfo.addLineCoverage(lineNumber, ELineCoverage.NOT_COVERED);
		} else if (branchTaken > 0 && branchNotTaken > 0) {
			currentCoverageInfo.addLineCoverage(lineNumber, ELineCoverage.PARTIALLY_COVERED);
		} else {
			currentCoverageInfo.addLineCoverage(lineNumber, ELineCoverage.FULLY_COVERED);
		}
	}

}

/*
 * Reads an LCOV tracefile line by line, gathering the current record's execution counts and the
 * lines with missed branches until end_of_record flushes them into that file's coverage through
 * addCoverage. SF: clears both collections, so a record that is never closed adds nothing. Lines
 * of other kinds are ignored.
 */
package com.melnevo.index.report.coverage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Report parser for the LCOV tracefile format: <code>SF:</code> starts a file, <code>DA:line,count</code> gives a
 * line's execution count, <code>BRDA:line,block,branch,taken</code> a branch, and <code>end_of_record</code> ends
 * the file. An executed line with a branch that was not taken is partially covered.
 */
public class LcovReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		String currentFile = null;
		Map<Integer, Long> lineCounts = new HashMap<>();
		Set<Integer> linesWithMissedBranches = new HashSet<>();
		for (String line : StringUtils.splitLinesAsList(report)) {
			line = line.trim();
			try {
				if (line.startsWith("SF:")) {
					currentFile = line.substring(3);
					lineCounts.clear();
					linesWithMissedBranches.clear();
				} else if (line.startsWith("DA:")) {
					String[] parts = line.substring(3).split(",");
					// Repeated DA entries for a line add up: DA:7,2 then DA:7,3 give 5. A missing
					// count raises ArrayIndexOutOfBoundsException, which is wrapped below.
					lineCounts.merge(Integer.parseInt(parts[0]), Long.parseLong(parts[1]), Long::sum);
				} else if (line.startsWith("BRDA:")) {
					String[] parts = line.substring(5).split(",");
					// A taken count of '-' or 0 marks the line; a later taken branch on that line
					// never unmarks it within the record.
					if (parts[3].equals("-") || Long.parseLong(parts[3]) == 0) {
						linesWithMissedBranches.add(Integer.parseInt(parts[0]));
					}
				} else if (line.equals("end_of_record")) {
					if (currentFile == null) {
						throw new ReportParserException("end_of_record without SF: line");
					}
					addCoverage(coverageInfoRetriever.getOrCreateLineCoverageInfo(currentFile), lineCounts,
							linesWithMissedBranches);
					// The collections stay filled until the next SF: clears them, but a second
					// end_of_record without a new SF: now fails.
					currentFile = null;
				}
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				throw new ReportParserException("Invalid LCOV line: " + line, e);
			}
		}
	}

	/** Adds the coverage of one file's lines. */
	private static void addCoverage(LineCoverageInfo coverage, Map<Integer, Long> lineCounts,
			Set<Integer> linesWithMissedBranches) {
		for (Map.Entry<Integer, Long> entry : lineCounts.entrySet()) {
			ELineCoverage lineCoverage = ELineCoverage.NOT_COVERED;
			// Only lines with DA entries are reported: DA:9,4 with BRDA:9,0,1,0 gives
			// PARTIALLY_COVERED, while DA:9,0 stays NOT_COVERED whatever its branches.
			if (entry.getValue() > 0) {
				lineCoverage = ELineCoverage.FULLY_COVERED;
				if (linesWithMissedBranches.contains(entry.getKey())) {
					lineCoverage = ELineCoverage.PARTIALLY_COVERED;
				}
			}
			coverage.addLineCoverage(entry.getKey(), lineCoverage);
		}
	}
}

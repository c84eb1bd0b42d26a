package com.melnevo.index.report.coverage;

import java.io.IOException;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parses the JSON that <code>llvm-cov export</code> writes: <code>data[].files[]</code> with a
 * <code>filename</code> and <code>segments</code>, each <code>[line, column, count, hasCount, isRegionEntry,
 * ...]</code>. A line counts with the region that is active at its start and the regions that start on it; it is
 * covered where one of them ran, and partially covered where a region starting on it did not run.
 */
public class LlvmCoverageReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		JsonNode root;
		try {
			root = new ObjectMapper().readTree(report);
		} catch (IOException e) {
			throw new ReportParserException("Invalid llvm-cov JSON: " + e.getMessage(), e);
		}
		// readTree gives null for an empty report, which is rejected like a report without a data
		// array.
		if (root == null || !root.path("data").isArray()) {
			throw new ReportParserException("llvm-cov JSON without data array");
		}
		for (JsonNode export : root.path("data")) {
			for (JsonNode file : export.path("files")) {
				// A missing filename yields null through asText(null), so it is reported instead
				// of being stored under an empty name.
				String name = file.path("filename").asText(null);
				if (name == null) {
					throw new ReportParserException("llvm-cov file entry without filename");
				}
				addFileCoverage(coverageInfoRetriever.getOrCreateLineCoverageInfo(name), file.path("segments"));
			}
		}
	}

	/** Adds the line coverage that the segments of one file give. */
	private static void addFileCoverage(LineCoverageInfo coverage, JsonNode segments) throws ReportParserException {
		// Sorted by line, so the coverage is added in line order.
		TreeMap<Integer, ELineCoverage> lines = new TreeMap<>();
		// -1 means no region with a count is active; a line then inherits nothing from the region
		// before it.
		long activeCount = -1;
		int previousLine = 0;
		for (JsonNode segment : segments) {
			if (!segment.isArray() || segment.size() < 5) {
				throw new ReportParserException("Invalid llvm-cov segment: " + segment);
			}
			int line = segment.get(0).asInt();
			long count = segment.get(2).asLong();
			boolean hasCount = segment.get(3).asBoolean();
			boolean isRegionEntry = segment.get(4).asBoolean();
			if (activeCount >= 0) {
				for (int wrapped = previousLine + 1; wrapped < line; wrapped++) {
					lines.put(wrapped, activeCount > 0 ? ELineCoverage.FULLY_COVERED : ELineCoverage.NOT_COVERED);
				}
				// Only the first segment on a line sets it from the region active at its start;
				// later segments on the same line leave it.
				if (line > previousLine && !lines.containsKey(line)) {
					lines.put(line, activeCount > 0 ? ELineCoverage.FULLY_COVERED : ELineCoverage.NOT_COVERED);
				}
			}
			if (hasCount && isRegionEntry) {
				ELineCoverage segmentCoverage = count > 0 ? ELineCoverage.FULLY_COVERED : ELineCoverage.NOT_COVERED;
				lines.merge(line, segmentCoverage,
						(first, second) -> first == second ? first : ELineCoverage.PARTIALLY_COVERED);
			}
			activeCount = hasCount ? count : -1;
			previousLine = line;
		}
		lines.forEach(coverage::addLineCoverage);
	}
}

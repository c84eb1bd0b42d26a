/*
 * Turns Istanbul JSON coverage into line coverage: parseCoverageReport checks that the root is an
 * object and passes each file entry, with its LineCoverageInfo, to addFileCoverage. Statements
 * pair with their counts through the shared key of statementMap and s. Only a statement's start
 * line is used, so a multi-line statement marks one line.
 */
package com.melnevo.index.report.coverage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parses Istanbul's JSON coverage (<code>coverage-final.json</code>): an object with an entry per file, whose
 * <code>statementMap</code> gives each statement's start line and <code>s</code> its execution count. A line is
 * covered where all its statements ran, partially covered where only some did.
 */
public class IstanbulJsonReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		JsonNode root;
		try {
			root = new ObjectMapper().readTree(report);
		} catch (IOException e) {
			throw new ReportParserException("Invalid Istanbul JSON: " + e.getMessage(), e);
		}
		if (root == null || !root.isObject()) {
			throw new ReportParserException("Istanbul JSON must be an object with an entry per file");
		}
		for (Iterator<Entry<String, JsonNode>> files = root.fields(); files.hasNext();) {
			Entry<String, JsonNode> file = files.next();
			// path() yields a missing node instead of null, so a file without a path field falls
			// back to its entry key.
			String path = file.getValue().path("path").asText(file.getKey());
			addFileCoverage(coverageInfoRetriever.getOrCreateLineCoverageInfo(path), file.getValue());
		}
	}

	/** Adds the line coverage of one file's statements. */
	private static void addFileCoverage(LineCoverageInfo coverage, JsonNode file) throws ReportParserException {
		JsonNode counts = file.path("s");
		Map<Integer, ELineCoverage> lines = new HashMap<>();
		for (Iterator<Entry<String, JsonNode>> statements = file.path("statementMap").fields(); statements.hasNext();) {
			Entry<String, JsonNode> statement = statements.next();
			JsonNode line = statement.getValue().path("start").path("line");
			JsonNode count = counts.path(statement.getKey());
			// A statement without an integer start line or a numeric count aborts the whole parse.
			if (!line.isInt() || !count.isNumber()) {
				throw new ReportParserException("Statement " + statement.getKey() + " has no start line or count");
			}
			ELineCoverage statementCoverage = count.asLong() > 0 ? ELineCoverage.FULLY_COVERED
					: ELineCoverage.NOT_COVERED;
			lines.merge(line.asInt(), statementCoverage,
					(first, second) -> first == second ? first : ELineCoverage.PARTIALLY_COVERED);
		}
		// Each line is added once, only after all its statements have been combined.
		lines.forEach(coverage::addLineCoverage);
	}
}

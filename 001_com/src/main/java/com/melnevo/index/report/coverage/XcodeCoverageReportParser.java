package com.melnevo.index.report.coverage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses Xcode coverage text line by line and keeps state between lines, so one instance must read
 * one report at a time and from start to end. A line that matches nothing else while outside a
 * composite statement is taken as the name of the file that the following count lines belong to.
 */
public class XcodeCoverageReportParser extends CoverageReportParserBase {

	/** Matches a line containing line number and execution count */
	private static final Pattern EXECUTION_COUNT_LINE_PATTERN = Pattern
			.compile("^\\s*(\\d*):\\s*([*\\d]*)\\s*\\[?$");

	/** Matches a line containing starting line number, start column and execution count */
	private static final Pattern SUBRANGE_LINE_PATTERN = Pattern.compile("^\\(\\d*,\\s\\d*,\\s(\\d*)\\)$");

	/** Indicates a subrange of a composite statement */
	private static final String SUB_RANGE_BEGIN = "[";

	/** Indicates the end of subranges of a composite statement */
	private static final String SUB_RANGE_END = "]";

	/** Indicates that the line action is not executable */
	private static final String NOT_EXECUTABLE_INDICATOR = "*";

	/** The last found file */
	private String currentFile = null;

	/** Optional place to store coverage for composite statements */
	private ELineCoverage coverageForCompositeStatement = null;

	/** Optional place to store line number for composite statements */
	private int compositeStatementLine = -1;

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) {
		List<String> reportLines = StringUtils.splitLinesAsList(report);
		for (String line : reportLines) {
			processReportLine(line, retriever);
		}
	}

	/** Processes a single line from the report */
	private void processReportLine(String lineContent, CoverageInfoRetriever retriever) {
		if (StringUtils.isEmpty(lineContent)) {
			return;
		}
		Matcher matcher = EXECUTION_COUNT_LINE_PATTERN.matcher(lineContent);
		if (matcher.matches()) {
			// The groups are trimmed because the pattern allows whitespace around the line number
			// and the count. An empty count group reaches parseInt, which logs an error and drops
			// the line.
			processExecutionCountLine(lineContent, retriever, matcher.group(1).trim(), matcher.group(2).trim());
		} else if (lineContent.trim().equals(SUB_RANGE_END)) {
			// This ends a composite statement
			processSubRangesEndLine(retriever);
		} else if (isInCompositeStatement()) {
			// Any unmatched line between a '[' count line and ']' is read as a subrange, never as
			// a file name.
			processSubRangeLine(lineContent);
		} else {
			// A file name must come before its count lines; until one is seen, currentFile stays
			// null and is passed to the retriever.
			currentFile = lineContent.trim();
		}
	}

	/** Returns true if there is an active composite statement */
	private boolean isInCompositeStatement() {
		// -1 marks "no open composite statement". parseInt also returns -1 on errors, but such
		// lines return before they set this field.
		return compositeStatementLine != -1;
	}

	/** Process a line that is within a composite statement */
	private void processSubRangeLine(String line) {
		Matcher subrangeMatcher = SUBRANGE_LINE_PATTERN.matcher(line);
		if (subrangeMatcher.matches()) {
			int subRangeExecutionCount = parseInt(subrangeMatcher.group(1), "sub range execution count");
			// A composite statement is downgraded only from full coverage. NOT_COVERED stays as it
			// is, so a zero subrange under a line that never ran does not raise it to partial.
			if (subRangeExecutionCount == 0 && coverageForCompositeStatement == ELineCoverage.FULLY_COVERED) {
				coverageForCompositeStatement = ELineCoverage.PARTIALLY_COVERED;
			}
		} else {
			LOGGER.error("Invalid format for subrange line:" + line);
		}
	}

	/**
	 * Process a line that contains line number and execution count
	 */
	private void processExecutionCountLine(String lineContent, CoverageInfoRetriever retriever,
										   String lineNumberString, String executionCountString) {
		int lineNumber = parseInt(lineNumberString, "line number");
		// -1 is the error value of parseInt, so a line with an unparsable number is skipped.
		if (lineNumber == -1) {
			return;
		}
		// The composite statement is opened before the non-executable check. A '*' line ending in
		// '[' still opens one, but it then has no coverage and the assertion at its ']' fails.
		if (lineContent.endsWith(SUB_RANGE_BEGIN)) {
			compositeStatementLine = lineNumber;
		}
		if (executionCountString.equals(NOT_EXECUTABLE_INDICATOR)) {
			return;
		}
		int executionCount = parseInt(executionCountString, "execution count");
		if (executionCount == -1) {
			return;
		}
		ELineCoverage coverage = getLineCoverage(executionCount);
		if (isInCompositeStatement()) {
			// Inside a composite statement the coverage is held back until ']', so that the
			// subranges can lower it to partial.
			coverageForCompositeStatement = coverage;
		} else {
			retriever.getOrCreateLineCoverageInfo(currentFile).addLineCoverage(lineNumber, coverage);
		}
	}

	/** Store the coverage of a composite statement */
	private void processSubRangesEndLine(CoverageInfoRetriever retriever) {
		// Fails when the opening line had a '*' or unparsable count, or when ']' comes with no
		// open statement.
		CCSMAssert.isNotNull(coverageForCompositeStatement);
		retriever.getOrCreateLineCoverageInfo(currentFile).addLineCoverage(compositeStatementLine,
				coverageForCompositeStatement);
		// Resetting both fields closes the statement, so that later lines are again stored
		// directly.
		compositeStatementLine = -1;
		coverageForCompositeStatement = null;
	}

	/** Return coverage depending on execution count */
	private static ELineCoverage getLineCoverage(int executionCount) {
		if (executionCount > 0) {
			return ELineCoverage.FULLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}

	/** Parse Integer and log errors. In case of an error, -1 is returned */
	private int parseInt(String value, String expectedEntity) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			LOGGER.error("Expecting " + expectedEntity + " to be an Integer but got: " + value);
			return -1;
		}
	}
}

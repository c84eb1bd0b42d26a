package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A simple line-based coverage format that allows you to specify files and lines/line ranges that are covered.
 * <p>
 * The format is as follows:
 * <ul>
 * <li>The file path will be a single line by itself.</li>
 * <li>Each line that belongs to that file will be a single number.</li>
 * <li>Any lines that belong to the file and appear consecutively can be specified as a range using start and end line
 * separated by a dash.</li>
 * <li>A line {@code # isMethodAccurate=true} marks the coverage of all files as method accurate.</li>
 * </ul>
 */
public class SimpleCoverageReportParser extends CoverageReportParserBase {

	private static final Pattern LINE_PATTERN = Pattern.compile("^[0-9]+$");

	private static final Pattern LINE_RANGE_PATTERN = Pattern.compile("^([0-9]+)-([0-9]+)$");

	private static final Pattern METHOD_ACCURATE_ANNOTATION_PATTERN = Pattern
			.compile("^# isMethodAccurate\\s*=\\s*true$");

	private boolean isMethodAccurate = false;

	/** The coverage of the file currently being parsed or {@code null} if none. */
	private LineCoverageInfo currentCoverage = null;

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		String[] lines = StringUtils.splitLines(report);
		// The index is zero-based, so error messages add 1 to show the report line.
		for (int line = 0; line < lines.length; line++) {
			// Trimming allows indentation and trailing spaces around paths and numbers.
			String lineContent = lines[line].trim();
			if (StringUtils.isEmpty(lineContent)) {
				continue;
			}

			parseLine(retriever, line, lineContent);
		}
	}

	private void parseLine(CoverageInfoRetriever retriever, int reportLineNumber, String lineContent) {
		Matcher matcher = LINE_RANGE_PATTERN.matcher(lineContent);
		if (matcher.matches()) {
			// Digits beyond the int range throw NumberFormatException, which is not caught here.
			int startLine = Integer.parseInt(matcher.group(1));
			int endLine = Integer.parseInt(matcher.group(2));
			addLineCoverage(reportLineNumber, lineContent, startLine, endLine);
		} else if (LINE_PATTERN.matcher(lineContent).matches()) {
			int lineNumber = Integer.parseInt(lineContent);
			addLineCoverage(reportLineNumber, lineContent, lineNumber, lineNumber);
		} else if (METHOD_ACCURATE_ANNOTATION_PATTERN.matcher(lineContent).matches()) {
			// The flag covers files that come later. The loop below updates files that were
			// already read, so the annotation can appear anywhere.
			isMethodAccurate = true;
			for (LineCoverageInfo oldCoverage : retriever.getAllLineCoverage().values()) {
				oldCoverage.setMethodAccurate(true);
			}
		} else {
			// Must be a file path line
			currentCoverage = retriever.getOrCreateLineCoverageInfo(lineContent);
			// Any line that matches none of the patterns, such as "1 - 5", is taken as a file
			// path.
			currentCoverage.setMethodAccurate(isMethodAccurate);
		}
	}

	private void addLineCoverage(int reportLineNumber, String lineContent, int startLine, int endLine) {
		if (currentCoverage == null) {
			LOGGER.error("Found line number without preceding file path in line " + (reportLineNumber + 1) + ": "
					+ lineContent + ". Ignoring this line");
			return;
		}
		// A long counter keeps the loop from overflowing when endLine is Integer.MAX_VALUE. A
		// range whose start exceeds its end adds nothing.
		for (long sourceLineNumber = startLine; sourceLineNumber <= endLine; sourceLineNumber++) {
			currentCoverage.addLineCoverage((int) sourceLineNumber, ELineCoverage.FULLY_COVERED);
		}
	}

	@Override
	protected void resetState() {
		super.resetState();
		// Clears the per-report state so the same instance can parse the next report from scratch.
		this.isMethodAccurate = false;
		this.currentCoverage = null;
	}

}

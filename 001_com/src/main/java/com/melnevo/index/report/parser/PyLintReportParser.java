package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for PyLint results.
 */
public class PyLintReportParser extends FindingCollectingReportParserBase {

	// Messages are sometimes multiline, so we need to adapt the line so it is parsable json. Therefore,
	// we escape the message and truncate its content to just one line before parsing the entries.
	// The 32 ("DOTALL") flag ensures that also messages across multiple lines are recognised.
	private static final Pattern MESSAGE_PATTERN = Pattern.compile("message: \"(.*?)\", absolutePath:", Pattern.DOTALL);

	/**
	 * Lines starting with this marker are skipped instead of being parsed as JSON entries.
	 */
	private static final String META_LINE_START = "*";

	private List<PylintReportEntry> reportEntries;

	@Override
	protected void resetState() {
		reportEntries = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// Must run before splitting into lines, since a multiline message would otherwise split
		// one entry over several lines that are not valid JSON.
		String fixedReport = fixReportSoLinesAreParsableJson(report);
		List<String> lines = StringUtils.splitLinesAsList(fixedReport);
		for (String line : lines) {
			// Empty lines and meta lines are skipped; every other line must be a complete JSON
			// entry or parsing fails.
			if (!StringUtils.isEmpty(line) && !line.startsWith(META_LINE_START)) {
				try {
					PylintReportEntry entry = JsonUtils.deserializeFromJsonWithNullCheck(line,
							PylintReportEntry.class);
					reportEntries.add(entry);
				} catch (SolmeRioException e) {
					// One malformed line aborts the whole report, so entries added earlier in this
					// call stay in the list only until the next reset.
					throw new ReportParserException("Could not parse PyLint report due to malformed line: " + line, e);
				}
			}
		}
	}

	private static String fixReportSoLinesAreParsableJson(String report) {
		Matcher matcher = MESSAGE_PATTERN.matcher(report);
		// appendReplacement and appendTail require a StringBuffer in this form, and together they
		// rebuild the report with only the message parts replaced.
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// Escape possible backslashes and quotes first
			String escapedMessage = matcher.group(1).replace("\\", "\\\\").replace("\"", "\\\"");
			// Now truncate to avoid newlines
			escapedMessage = truncateToFirstLine(escapedMessage);
			// Without quoteReplacement, the backslashes added by escaping and any '$' in the
			// message would be read as group references or escapes by appendReplacement.
			escapedMessage = Matcher.quoteReplacement("message: \"" + escapedMessage + "\", absolutePath:");
			matcher.appendReplacement(sb, escapedMessage);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private static String truncateToFirstLine(String escapedMessage) {
		// Keeps only the first line, so a message "a\nb" becomes "a" and the entry fits on one
		// line.
		return StringUtils.splitLines(escapedMessage)[0];
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (PylintReportEntry reportEntry : reportEntries) {
			Optional<String> uniformPath = resolvePath(reportEntry.absolutePath);
			int lineNumber = reportEntry.line;
			// Entries whose path cannot be resolved are silently dropped rather than reported as
			// errors.
			if (!uniformPath.isPresent()) {
				continue;
			}

			DetachedFinding finding = createLineFinding(lineNumber, uniformPath.get(),
					reportEntry.messageName + " (" + reportEntry.messageId + ")", "Pylint", reportEntry.message);
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/** Report entry produced by pylint. */
	private static class PylintReportEntry {

		/** E.g. {@code C0115}. */
		@JsonProperty("messageId")
		public String messageId;

		/**
		 * A missing line in the JSON leaves the primitive default of 0.
		 */
		@JsonProperty("line")
		public int line;
		/** The message describing what is wrong. */
		@JsonProperty("message")
		public String message;
		@JsonProperty("absolutePath")
		public String absolutePath;
		/** The name of the message, e.g. {@code missing-class-docstring}. */
		@JsonProperty("messageName")
		public String messageName;
	}
}

/*
 * Turns a comma-delimited issue CSV into MelnevoIssue objects and hands them over for import under
 * one fixed key. parseReport checks that the header begins with the ten required columns, then
 * converts each data row with parseIssue and adds it to the issues list. resetState replaces that
 * list, and convertToImportInfos wraps it. CSV errors and bad numbers are rethrown as
 * ReportParserException.
 */
package com.melnevo.index.report.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.csv.CSVParserBase;
import org.solmerio.engine.commons.csv.CsvStringListParser;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * Import parser for issue reports
 * <p>
 */
public class IssueCsvReportParser extends ReportParserBase {

	/**
	 * parseIssue reads these columns by position 0 to 9, so their order here must match the CSV;
	 * any columns after them become additional fields.
	 */
	private static final List<String> HEADER_FORMAT = Arrays.asList("id",
			"subject", "assignee", "author", "description", "created",
			"updated", "status", "closed", "url");

	private static final String DELIMITER = ",";

	/** Key under which the parsed issues are imported. */
	public static final String CODE_PATH_KEY = "-csv-issues-";

	/** Default value for updated. */
	public static final long UPDATED_DEFAULT = -1;

	private List<MelnevoIssue> issues = new ArrayList<>();

	@Override
	protected void resetState() {
		issues = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath)
			throws ReportParserException {
		try {
			CSVParserBase.Configuration config = new CSVParserBase.Configuration();
			// Only the first character of DELIMITER is used as the separator.
			config.setDelimiterChar((DELIMITER).charAt(0));
			CsvStringListParser parser = new CsvStringListParser(config);
			parser.parseAndWrapExceptions(new StringReader(report));

			List<String> header = parser.getHeader();
			if (!isValidHeader(header)) {
				throw new ReportParserException(
						"CSV has the wrong format. It must have the following fields, in that order: ["
								+ String.join(",", HEADER_FORMAT) + "]");
			}

			for (List<String> row : parser) {
				issues.add(parseIssue(row, header));
			}
		} catch (SolmeRioException | NumberFormatException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Checks that the header (i.e. entries separated by commas) starts with the expected header format.
	 */
	private static boolean isValidHeader(List<String> header) {
		// This compares the joined text as a prefix, so extra trailing columns such as ",parent"
		// are accepted.
		return String.join(",", header)
				.startsWith(String.join(",", HEADER_FORMAT));
	}

	/**
	 * Parses an issue from a given row. In case that the row doesn't have enough entries, an error will be thrown.
	 */
	private static MelnevoIssue parseIssue(List<String> row, List<String> header)
			throws NumberFormatException, ReportParserException {
		// Rows may be longer than the fixed columns but not shorter; this check keeps the
		// positional reads below in range.
		if (row.size() < HEADER_FORMAT.size()) {
			throw new ReportParserException("The row " + row
					+ " from the issue CSV file contains too little entries");
		}

		String id = row.get(0);
		String subject = row.get(1);
		String assignee = row.get(2);
		String author = row.get(3);
		String description = row.get(4);
		// The created column must be numeric; an empty or non-numeric value throws
		// NumberFormatException, which parseReport rethrows as ReportParserException.
		Long created = Long.parseLong(row.get(5));
		// An empty updated column leaves the default of -1.
		Long updated = UPDATED_DEFAULT;
		if (!StringUtils.isEmpty(row.get(6))) {
			updated = Long.parseLong(row.get(6));
		}
		String status = row.get(7);
		// Any value other than "true", in any case, gives false.
		boolean closed = Boolean.parseBoolean(row.get(8));
		String url = row.get(9);

		// Both lists are copied because the removals below would otherwise change the backing
		// header and row lists.
		List<String> additionalFieldNames = new ArrayList<>(
				header.subList(HEADER_FORMAT.size(), header.size()));
		List<String> additionalFieldValues = new ArrayList<>(
				row.subList(HEADER_FORMAT.size(), row.size()));

		// For example, extra names [team, parent] with values [core, 42] give the fields [team]
		// with values [core] and the parent "42"; an empty parent value leaves parent null, and
		// the column is still removed.
		int indexOfParentField = additionalFieldNames.indexOf("parent");
		String parent = null;
		if (indexOfParentField != -1) {
			if (!StringUtils
					.isEmpty(additionalFieldValues.get(indexOfParentField))) {
				parent = additionalFieldValues.get(indexOfParentField);
			}
			additionalFieldNames.remove(indexOfParentField);
			additionalFieldValues.remove(indexOfParentField);
		}

		return new MelnevoIssue(id, subject, assignee, author, description,
				created, updated, status, closed, url, additionalFieldNames,
				additionalFieldValues, parent);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return new ExternalAnalysisImportInfos(
				new ExternalAnalysisImportInfoIssues(CODE_PATH_KEY, issues));
	}
}

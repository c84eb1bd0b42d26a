package com.melnevo.index.report.base;

import com.melnevo.index.report.parser.ReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A base class for parsing reports containing findings. Supports parsing the report and creating its findings, based on
 * the external analysis import feature.
 */
public abstract class FindingCollectingReportParserBase extends ReportParserBase {

	/** Maps uniform paths to all findings stored there by the analysis. */
	private final Map<String, List<DetachedFinding>> findingsByPath = new HashMap<>();

	/** The content of the report. */
	private String reportContent;

	/**
	 * Initializes the findings list for the given Uniform Path. This allows later on to differentiate between an
	 * uninitialized and initialized but empty list of findings for a Uniform Path.
	 */
	protected final void initializeFindingsListForPath(String uniformPath) {
		// Only creates an empty list when none exists, so calling this after findings were added
		// for the path keeps them.
		findingsByPath.computeIfAbsent(uniformPath, k -> new ArrayList<>());
	}

	/** Adds the finding to the list of findings for the given Uniform Path. */
	protected final void addFindingForPath(String uniformPath, DetachedFinding finding) {
		// The list is created on first use, so callers need not initialize the path first.
		findingsByPath.computeIfAbsent(uniformPath, k -> new ArrayList<>()).add(finding);
	}

	@Override
	public void initializeState(String report, Optional<String> reportPath) {
		// Kept only for the warning in convertToImportInfos; the report path is not used here.
		this.reportContent = report;
	}

	@Override
	protected final ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// Subclasses fill findingsByPath here, so it must run before the emptiness check and the
		// conversion below.
		collectFindings();

		// A path initialized with an empty list counts as non-empty here, so initializing paths
		// suppresses this warning.
		if (findingsByPath.isEmpty() && !expectEmptyFindings()) {
			LOGGER.warn("No findings found. Please check report format: "
					+ StringUtils.abbreviate(reportContent, 200));
		}

		// Produces one import entry per path, including paths whose finding list is empty.
		return new ExternalAnalysisImportInfos(
				CollectionUtils.map(findingsByPath.entrySet(), entry -> new ExternalAnalysisImportInfoFindings(
						entry.getKey(), entry.getValue())));
	}

	/**
	 * Child classes should overwrite this method and return true if they expect that the report does not contain any
	 * findings at all.
	 */
	protected boolean expectEmptyFindings() {
		// Returning false makes an empty result log a warning.
		return false;
	}

	/** Collects the findings from this report and calls {@link #addFindingForPath(String, DetachedFinding)}. */
	protected abstract void collectFindings() throws StorageException;

	/**
	 * Creates a finding for the given line and rule in the given file.
	 */
	protected static DetachedFinding createLineFinding(int lineNumber, String uniformPath, String ruleId,
			String categoryName, String message) {
		// A line of 0 or below, e.g. -3, becomes line 1, so the location always has a positive
		// line.
		if (lineNumber < 1) {
			// Line numbers must be positive. Non-positive line numbers are
			// mapped to the first line.
			lineNumber = 1;
		}

		ElementLocation location = createLineLocation(uniformPath, lineNumber);
		// The rule id is passed twice, serving for both the first and second argument of
		// createFindingWithLocation.
		return createFindingWithLocation(ruleId, ruleId, categoryName, message, location);
	}

	/** Creates a file-level finding for the given file. */
	protected static DetachedFinding createFileFinding(String uniformPath, String ruleId, String categoryName,
			String message) {
		return createFindingWithLocation(ruleId, ruleId, categoryName, message, new ElementLocation(uniformPath));
	}

	/**
	 * Creates a location for the given line number.
	 */
	protected static TextRegionLocation createLineLocation(String uniformPath, int lineNumber) {
		// A single-line location is a range whose start and end are the same line.
		return createLineLocation(uniformPath, lineNumber, lineNumber);
	}

	/**
	 * Creates a location for the given line number range.
	 */
	protected static TextRegionLocation createLineLocation(String uniformPath, int startLine, int endLine) {
		// Only the lines are known here, so the offsets are left unset.
		return new TextRegionLocation(uniformPath, uniformPath, -1, -1, startLine, endLine);
	}

}

/*
 * Turns a Cppcheck XML report into findings. parseReport must run first: it deserializes the
 * report into results and fetches the CppcheckMessageManager that later steps use. collectFindings
 * then walks every error and calls addFindingFor. addFindingFor drops errors that have no primary
 * location, no resolvable file, or an unknown rule id. For the rest, createFinding builds the
 * finding with its primary and secondary line locations.
 */
package com.melnevo.index.report.cppcheck;

import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.upload.cppcheck.data.CppcheckError;
import com.melnevo.index.upload.cppcheck.data.CppcheckLocation;
import com.melnevo.index.upload.cppcheck.data.CppcheckResults;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Parses Cppcheck reports. */
public class CppcheckReportParser extends FindingCollectingReportParserBase {

	/** The {@link CppcheckResults} deserialized from the report. */
	private CppcheckResults results;

	/** The message manager. */
	private CppcheckMessageManager messageManager;

	/**
	 * Nothing is cleared here; results and messageManager are simply overwritten by the next
	 * parseReport call.
	 */
	@Override
	protected void resetState() {
		// empty
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// Both fields are assigned only if deserialization succeeds. On failure they keep
			// whatever an earlier call left.
			results = XmlSerializationUtils.deserializeFromXML(report, CppcheckResults.class);
			messageManager = CppcheckMessageManager.getInstance();
		} catch (IOException e) {
			throw new ReportParserException("Error when parsing report.", e);
		} catch (ProjectConfigurationException exception) {
			throw new ReportParserException(
					"Problem occured when configuring message manager: " + exception.getMessage(),
					exception);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// Guards against collectFindings running before parseReport has stored results.
		CCSMAssert.isNotNull(results);
		for (CppcheckError error : results.getErrors()) {
			addFindingFor(error);
		}
	}

	/**
	 * Adds a finding for the given error.
	 */
	private void addFindingFor(CppcheckError error) throws StorageException {
		CppcheckLocation primaryLocation = error.getPrimaryLocation();
		// Errors without a primary location cannot be placed in a file, so they are logged and
		// skipped.
		if (primaryLocation == null) {
			LOGGER.warn("No location provided for Cppcheck error with id '" + error.getId() + "'.");
			return;
		}
		Optional<String> pathInMelnevo = resolvePath(primaryLocation.getFile());
		String ruleId = error.getId();
		// An unresolvable primary file drops the finding silently, without a log entry.
		if (!pathInMelnevo.isPresent()) {
			return;
		}

		// Rule ids unknown to the message manager have no group or category to look up, so the
		// error is logged and skipped.
		if (!messageManager.hasRule(ruleId)) {
			LOGGER.warn("Unknown rule with id '" + ruleId + "' in uploaded Cppcheck report.");
			return;
		}

		addFindingForPath(pathInMelnevo.get(), createFinding(ruleId, error.getMessage(),
				pathInMelnevo.get(), primaryLocation, error.getSecondaryLocations()));
	}

	/**
	 * Creates a {@link DetachedFinding} that has the right group, category, message
	 * and location. The location is translated from the Cppcheck location.
	 * Furthermore the primary and secondary location are set from the
	 * primaryLocation and the secondaryLocations respectively.
	 */
	public DetachedFinding createFinding(String ruleId, String message,
										 String pathInMelnevo, CppcheckLocation primaryLocation,
										 List<CppcheckLocation> secondaryLocations) throws StorageException {
		// Group and category come from the message manager by rule id. The primary location is a
		// single line in the resolved file.
		DetachedFinding finding = createFindingWithLocation(ruleId, messageManager.getFindingsGroupNameFor(ruleId),
				messageManager.getFindingCategoryName(), message,
				createLineLocation(pathInMelnevo,
						primaryLocation.getLine()));

		for (CppcheckLocation secondaryLocation : secondaryLocations) {
			Optional<String> secondaryFileInMelnevo = resolvePath(secondaryLocation.getFile());
			// Secondary locations in files that cannot be resolved are left out, while the finding
			// itself is still kept.
			if (!secondaryFileInMelnevo.isPresent()) {
				continue;
			}

			finding.addSecondaryLocation(createLineLocation(secondaryFileInMelnevo.get(), secondaryLocation.getLine()));
		}

		return finding;
	}

}

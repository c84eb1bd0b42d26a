/*
 * Roslyn JSON reports are imported as line-and-column findings. parseReport deserializes the
 * report into a RoslynReport and builds a fresh RoslynMessageManagerProvider, both kept in fields
 * that collectFindings needs afterwards. collectFindings walks runs, then results, then locations.
 * For each result it picks the message manager that knows its rule and takes the findings group,
 * category and readable rule name from it. It then resolves each location's path, turns the report
 * region into an offset-based location in the base class, and stores the finding for that path.
 */
package com.melnevo.index.report.roslyn;

import com.melnevo.index.configuration.tools.message.IMessageManager;
import com.melnevo.index.report.base.OffsetConvertingFindingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynLocation;
import com.melnevo.index.upload.roslyn.data.RoslynPhysicalLocation;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynResult;
import com.melnevo.index.upload.roslyn.data.RoslynTextRegion;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Parses Roslyn reports.
 * 
 * <p>
 * Findings are grouped by rule into the findings groups provided by the
 * {@link IMessageManager} responsible for the rule.
 * </p>
 */
public class RoslynReportParser extends OffsetConvertingFindingReportParserBase {

	/**
	 * Set by parseReport; collectFindings asserts it is non-null, so parseReport has to run before
	 * collectFindings.
	 */
	private RoslynReport roslynReport;

	/**
	 * Replaced on every parseReport call; getMessageManger yields a manager only if it knows the
	 * rule, otherwise null.
	 */
	private RoslynMessageManagerProvider messageManagerProvider;

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			messageManagerProvider = new RoslynMessageManagerProvider();
			roslynReport = JsonUtils.deserializeFromJsonWithNullCheck(report, RoslynReport.class);
		} catch (ProjectConfigurationException exception) {
			throw new ReportParserException(
					"Problem occured when configuring message manager provider: " + exception.getMessage(), exception);
		} catch (SolmeRioException exception) {
			throw new ReportParserException("Error when parsing report JSON: " + exception.getMessage(), exception);
		}

	}

	@Override
	protected void collectFindings() throws StorageException {
		CCSMAssert.isNotNull(roslynReport);
		List<RoslynAnalysisToolRun> runs = roslynReport.getRuns();
		// A report without a runs list is accepted and simply yields no findings.
		if (runs == null) {
			LOGGER.warn("Report has no runs to import.");
		} else {
			for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
				addFindings(run);
			}
		}
	}

	/**
	 * Adds the information of all results of the {@link RoslynAnalysisToolRun}.
	 */
	private void addFindings(RoslynAnalysisToolRun run) throws StorageException {
		for (RoslynResult result : run.getResults()) {
			String ruleId = result.getRuleId();
			IMessageManager messageManager = null;
			try {
				// The provider looks up by rule prefix first, so "CS0168" is tried under "CS". If
				// that manager is missing or lacks the rule, it falls back to the external-tool
				// manager for Roslyn.
				messageManager = messageManagerProvider.getMessageManger(ruleId, externalFindingsGroupDescriptionIndex);
			} catch (SolmeRioException e) {
				// A lookup failure skips only this result; the remaining results of the run are
				// still imported.
				LOGGER.error(e);
				continue;

			}
			if (messageManager == null) {
				LOGGER.warn(
						"Rule id '" + ruleId + "' from Roslyn analysis tool '" + run.getTool().getName() + "' unknown.");
				continue;
			}

			List<RoslynLocation> locations = result.getLocations();
			// Results with a null locations list are skipped, since a finding needs a code
			// location.
			if (locations == null) {
				LOGGER.warn("Encountered rule with id '" + ruleId + "' without a corresponding code location.");
				continue;
			}
			for (RoslynLocation location : result.getLocations()) {
				addFinding(messageManager, result, location);
			}
		}
	}

	/** Adds a single finding for the given location. */
	private void addFinding(IMessageManager messageManager, RoslynResult result, RoslynLocation reportLocation)
			throws StorageException {
		String pathFromReport = reportLocation.getResultLocation().getFullUri();
		Optional<String> pathInMelnevo = resolvePath(pathFromReport);
		// Unlike the other skips, an unresolvable path drops the finding without any log entry.
		if (!pathInMelnevo.isPresent()) {
			// Ignore message if path cannot be found
			return;
		}

		String ruleId = result.getRuleId();
		Optional<TextRegionLocation> location = createTextRegionLocation(pathInMelnevo.get(),
				reportLocation.getResultLocation());
		// Empty when the base class cannot convert the report's lines and columns into a region of
		// the resolved file.
		if (!location.isPresent()) {
			LOGGER.error("Ignored finding '" + result + "' at '" + reportLocation.getResultLocation() + "'");
			return;
		}

		// Group name is chosen per rule, while the category name comes from the manager as a
		// whole.
		DetachedFinding finding = createFindingWithLocation(ruleId, messageManager.getFindingsGroupNameFor(ruleId),
				messageManager.getFindingCategoryName(), result.getMessage(), location.get());
		// Stores the manager's readable rule name on the finding, alongside the raw rule id used
		// as its type.
		finding.setProperty("Rule name", messageManager.getReadableNameFor(ruleId));
		addFindingForPath(pathInMelnevo.get(), finding);
	}

	/** Transforms a {@link RoslynPhysicalLocation}. */
	private Optional<TextRegionLocation> createTextRegionLocation(String pathInMelnevo,
			RoslynPhysicalLocation location) throws StorageException {
		RoslynTextRegion textRegion = location.getRegion();
		// Lines and columns from the report are handed to the base class, which turns them into
		// offsets within the Melnevo file.
		return createTextRegionLocation(pathInMelnevo, textRegion.getStartLine(), textRegion.getStartColumn(),
				textRegion.getEndLine(), textRegion.getEndColumn());
	}
}

package com.melnevo.index.report.parser;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Base class for report parsers. Helps with the setup and offers utility methods
 * for parsing.
 */
public abstract class ReportParserBase implements IReportParser {

	/** Logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Looks up matching paths. */
	protected IMatchingPathsLookup matchingPathsLookup;

	/** Index of token elements. */
	protected TokenElementIndex tokenElementIndex;

	/** Index of binary elements. */
	protected BinaryElementIndex binaryElementIndex;

	/** Type index. */
	protected TypeIndex typeIndex;

	/**
	 * Index of external findings group descriptions.
	 */
	protected ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	/**
	 * Must be called before parsing, since path resolution uses matchingPathsLookup, which stays
	 * null until set here.
	 */
	@Override
	public void init(TokenElementIndex tokenElementIndex, BinaryElementIndex binaryElementIndex,
			IMatchingPathsLookup matchingPathsLookup, TypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex) {
		this.tokenElementIndex = tokenElementIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.matchingPathsLookup = matchingPathsLookup;
		this.typeIndex = typeIndex;
		this.externalFindingsGroupDescriptionIndex = externalFindingsGroupDescriptionIndex;
	}

	@Override
	public final void parse(String report) throws ReportParserException {
		parse(report, Optional.empty());
	}

	@Override
	public final void parse(String report, Optional<String> reportPath) throws ReportParserException {
		// State is reset first so that each parse starts empty and entries from an earlier report
		// are not mixed into this one.
		resetState();
		// Called after the reset, so subclass initialization is not cleared, and before
		// parseReport so that the parser can rely on it.
		initializeState(report, reportPath);
		parseReport(report, reportPath);
	}

	/**
	 * Template method that is called before each {@link #parseReport} call, so subclasses
	 * can perform additional initialization. By default, this method does nothing.
	 */
	protected void initializeState(String report, Optional<String> reportPath) {
		// nothing by default
	}

	/**
	 * Template method that is called at the start of {@link #parse(String, Optional)}, before
	 * {@link #parseReport} is called, to reset the state of the parser.
	 */
	protected abstract void resetState();


	/**
	 * Template method for parsing the given report.
	 *
	 * @param reportPath an optional path to the report file from which the given input was read
	 */
	protected abstract void parseReport(String report, Optional<String> reportPath) throws ReportParserException;

	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		try {
			// Storage failures are wrapped so callers only have to handle ReportParserException.
			return convertToImportInfos();
		} catch (StorageException e) {
			throw new ReportParserException("Failed to access storage: " + e.getMessage(), e);
		}
	}

	/**
	 * Converts the parsed report into import infos. This method is called
	 * by {@link #getInfos()}.
	 */
	protected abstract ExternalAnalysisImportInfos convertToImportInfos() throws StorageException;

	/** Resolves the given path using the matching paths index. */
	protected Optional<String> resolvePath(String pathFromReport) throws StorageException {
		// An empty result means the report path matched no known element; callers skip such
		// entries.
		return matchingPathsLookup.lookupBestPath(pathFromReport);
	}

	/** Creates a finding with a location. */
	protected static DetachedFinding createFindingWithLocation(String ruleId, String groupName, String categoryName,
			String message, ElementLocation elementLocation) {
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, elementLocation);
		// The rule ID is stored as a finding property, separate from the category and message.
		finding.setProperty("Rule ID", ruleId);
		return finding;
	}

	/**
	 * Checks whether necessary analyses and tools the parser depends on to be enabled are enabled in the given analysis
	 * profile. The default implementation is empty.
	 *
	 * @throws PreconditionFailedException The necessary combination of analysis and tool is not enabled in the given analysis
	 *                                     configuration.
	 */
	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName) throws PreconditionFailedException {
		// nothing by default
	}

	/**
	 * Checks whether the given analysis and tool combination is enabled in the given analysis configuration. If not, an
	 * exception is thrown explaining the need to configure the given analysis tool.
	 *
	 * @throws PreconditionFailedException The given analysis is not enabled in the given analysis configuration.
	 */
	protected static void checkEnabledAnalysisTool(EAnalysisTool tool, AnalysisProfile analysisProfile,
			String projectName) throws PreconditionFailedException {
		// The check uses the tool list only, so any enabled tool in the given profile counts
		// regardless of other settings.
		if (!analysisProfile.getTools().contains(tool)) {
			throw new PreconditionFailedException(
					"Upload failed. " + tool.getName()
							+ " analysis is not enabled in the analysis configuration for project: " + projectName + ".");
		}
	}
}

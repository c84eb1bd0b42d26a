package com.melnevo.index.report.parser;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/** The parser that is used to convert the report into a melnevo representation */
public interface IReportParser {

	/**
	 * Must be called before parsing, since parsers look up files and types through these indexes.
	 */
	void init(TokenElementIndex elementIndex, BinaryElementIndex binaryElementIndex,
			IMatchingPathsLookup baseTemplateStoreKeyUriLookup, TypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex getExternalFindingsGroupDescriptionIndex);

	/**
	 * Parses the provided report.
	 * 
	 * @param report
	 *            The report to parse.
	 * @param reportPath
	 *            The path of the report.
	 */
	void parse(String report, Optional<String> reportPath) throws ReportParserException;

	/**
	 * Parses the provided report.
	 * 
	 * @param report
	 *            The report to parse.
	 */
	default void parse(String report) throws ReportParserException {
		// Parsing without a path is the same as parsing with an empty report path, so
		// implementations only need the two-argument form.
		parse(report, Optional.empty());
	}

	/** Get the infos from the parsed report. */
	ExternalAnalysisImportInfos getInfos() throws ReportParserException;

	/**
	 * Checks if the appropriate analyses and tools are activated in {@code analysisProfile}. This is required for the
	 * tool that creates the report, so that the Melnevo UI knows where to display the findings and metrics contained
	 * in the uploaded report.
	 */
	void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException;

}

package com.melnevo.index.report;

import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoCompilationCommand;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Creates index of compilation commands from compilation database reports. Index of compile command information per
 * file.
 */
@ASolmeRioProcessor
public class CompileCommandIntegrator extends SolmeRioProcessorBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The index of report content. */
	private ReportContentIndex reportContentIndex;

	/**
	 * Key delta for the content of the report as uniform path to {@link ReportContentIndex.ReportContent}.
	 */
	private KeyDelta reportContentDelta;

	/** The path lookup index (to determine files that actually exist according to our ResourceLookup) */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index")
	public PathLookupIndex pathLookupIndex;

	/** The lookup that can be used for mapping short names to absolute uniform paths. */
	private IMatchingPathsLookup matchingPathsLookup;

	/** Write-index of compile command info for commit. */
	@ASolmeRioFieldParameter(parameter = "compile-commands", attribute = "rw-index")
	public CompileCommandIndex compileCommandIndex;

	/** The write-index used for status data. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-status", attribute = "rw-index")
	public ExternalAnalysisStatusIndex statusIndex;

	/** The index and delta of the report content */
	@ASolmeRioParameter(name = "report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(@ASolmeRioAttribute(name = "r-index") ReportContentIndex reportContentIndex,
								 @ASolmeRioAttribute(name = "delta") KeyDelta reportContentDelta) {
		this.reportContentIndex = reportContentIndex;
		this.reportContentDelta = reportContentDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Only reports added or changed in this delta are read, so unchanged reports from earlier
		// commits are not parsed again.
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
		// The values are read in the same order as the keys, and the loop below depends on this,
		// matching contents.get(i) to changedPaths.get(i).
		List<ReportContentIndex.ReportContent> contents = reportContentIndex.getValues(changedPaths);
		// This must be set before any parseReport call, because each parser is initialised with
		// this lookup to map report paths to uniform paths.
		matchingPathsLookup = pathLookupIndex.createFullLookup();

		try {
			PairList<String, CompilationCommand> pathAndCommand = new PairList<>();
			for (int i = 0; i < changedPaths.size(); i++) {
				// Reports of every other format are skipped here but are still passed to
				// reportStatus below.
				if (contents.get(i).getFormat() == EReportFormat.COMPILATION_DATABASE) {
					String reportPath = changedPaths.get(i);
					ReportContentIndex.ReportContent reportContent = contents.get(i);

					parseReport(reportPath, reportContent, pathAndCommand);
				}
			}

			boolean isAnyCompileCommand = !pathAndCommand.isEmpty();

			if (isAnyCompileCommand) {
				// Nothing is written when no report yields a command, so the index stays untouched
				// for commits without compilation databases.
				compileCommandIndex.putCommands(pathAndCommand);
			}
			// Status is reported for every changed report, not only compilation databases, and a
			// null throwable marks success.
			AnalysisReportIntegrator.reportStatus(null, contents, commit, statusIndex);
		} catch (Throwable t) {
			// Any failure, even an Error, is first recorded as the status of all changed reports
			// and then rethrown unchanged.
			AnalysisReportIntegrator.reportStatus(t, contents, commit, statusIndex);
			throw t;
		}

		return null;
	}

	private void parseReport(String reportPath,
							 ReportContentIndex.ReportContent reportContent,
							 PairList<String, CompilationCommand> pathAndCommand) {
		// A new parser is built for each report, so no state is carried from one report to the
		// next.
		IReportParser parser = ReportParserFactory.createParser(reportContent.getFormat());
		// Only the path lookup is supplied; every other init argument is null.
		parser.init(null, null, matchingPathsLookup, null, null);

		try {
			// The report path is passed so that messages from the parser can name the report.
			parser.parse(reportContent.getContent(), Optional.of(reportPath));
			// Only compilation-command infos are kept, and each becomes a uniform-path and command
			// pair; a path named by several reports is added once per report.
			parser.getInfos().filterByType(ExternalAnalysisImportInfoCompilationCommand.class).forEach(
					compilationCommand -> pathAndCommand.add(compilationCommand.getUniformPath(),
							compilationCommand.getData()));
		} catch (ReportParserException e) {
			// A report that cannot be parsed is logged and skipped, so the other reports in the
			// same delta are still indexed and process() does not fail.
			LOGGER.error("Failed parsing " + reportPath + ": " + e.getMessage(), e);
		}
	}
}

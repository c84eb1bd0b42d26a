/*
 * Parses the report files that were added or changed in this revision and stores the resulting
 * import infos in the parsed report index, keyed by report path. It also records a processing step
 * in the external analysis status index. process walks the report content delta, skips compilation
 * databases, parses each other report with a parser chosen by its format, and drops entries for
 * deleted reports. parseReport post-processes each parser result: it adds aggregated line
 * coverage, stamps coverage with the commit time, corrects Simulink finding locations and tags
 * every info with a partition. When enabled, usage count deltas are written after each parse
 * attempt, whether parsing succeeded or not.
 */
package com.melnevo.index.report;

import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.tracing.SimulinkSourceFileMapper;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndex.ReportContent;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Integrates external analysis reports */
@ASolmeRioProcessor
public class AnalysisReportIntegrator extends SolmeRioProcessorBase {

	/** Partition for result types for which no partition information is available. */
	private static final String DEFAULT_PARTITION = "external-data-imported-from-repository";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Current report contents, set once through setReportContent before process runs.
	 */
	private ReportContentIndex reportContentIndex;

	/**
	 * Report contents of the previous revision, read only to compute usage count deltas against
	 * the old text of a report.
	 */
	private ReportContentIndex previousReportContentIndex;

	/**
	 * Keys added, changed or deleted in this revision; only these reports are parsed or removed.
	 */
	private KeyDelta reportContentDelta;

	/** If usage data is integrated into the count index */
	@ASolmeRioFieldParameter(parameter = "integrate-usage-data", attribute = "value")
	public boolean integrateUsageData;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Path lookup index */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index")
	public PathLookupIndex pathLookupIndex;

	/** all matching paths for processor */
	private IMatchingPathsLookup matchingPathsLookup;

	/** Type index */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index")
	public TypeIndex typeIndex;

	/** Token element index */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index")
	public TokenElementIndex tokenElementIndex;

	/** Binary element index */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index")
	public BinaryElementIndex binaryElementIndex;

	/** Abap scov Method Mappings Index. */
	@ASolmeRioFieldParameter(parameter = "abap-method-mappings", attribute = "r-index")
	public AbapScovMethodMappingIndex mappingIndex;

	/** External findings group description index */
	@ASolmeRioFieldParameter(parameter = "external-findings-groups-descriptions", attribute = "r-global")
	public ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	/** Parsed report index */
	@ASolmeRioFieldParameter(parameter = "parsed-report-content", attribute = "rw-index")
	public ParsedReportIndex parsedReportIndex;

	/** Method usage count index */
	@ASolmeRioFieldParameter(parameter = "method-usage-count", attribute = "rw-index")
	public MethodUsageCountIndex usageCountIndex;

	/** Simulink index */
	@ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "r-index")
	public SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** status index */
	@ASolmeRioFieldParameter(parameter = "external-analysis-status", attribute = "rw-index")
	public ExternalAnalysisStatusIndex statusIndex;

	@ASolmeRioParameter(name = "report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(
			@ASolmeRioAttribute(name = "r-index") ReportContentIndex reportContentIndex,
			@ASolmeRioAttribute(name = "r-prev-index") ReportContentIndex previousReportContentIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta reportContentDelta) {
		this.reportContentIndex = reportContentIndex;
		this.previousReportContentIndex = previousReportContentIndex;
		this.reportContentDelta = reportContentDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// getValues returns contents in the order of the requested keys, so index i refers to the
		// same report in both lists.
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
		List<ReportContent> contents = reportContentIndex.getValues(changedPaths);
		// Must be built before any parser is created, because createAndInitParser passes it to
		// every parser's init.
		matchingPathsLookup = pathLookupIndex.createFullLookup();
		try {
			PairList<String, ExternalAnalysisImportInfos> parsedReports = new PairList<>();
			for (int i = 0; i < changedPaths.size(); ++i) {
				// Skipped reports still appear in the status, since reportStatus receives the
				// whole contents list.
				if (contents.get(i).getFormat() == EReportFormat.COMPILATION_DATABASE) {
					// Compilation databases are not parsed here
					continue;
				}

				String reportPath = changedPaths.get(i);
				// A report whose parsing fails yields an empty Optional and so gets no new value
				// written in this run.
				Optional<ExternalAnalysisImportInfos> optionalImportInfos = parseReport(reportPath, contents.get(i));
				// The import info will be empty if parsing fails
				optionalImportInfos.ifPresent(importInfos -> parsedReports.add(reportPath, importInfos));
			}
			if (!reportContentDelta.getDeletedKeys().isEmpty()) {
				parsedReportIndex.removeValues(reportContentDelta.getDeletedKeysAsStrings());
			}
			if (!parsedReports.isEmpty()) {
				parsedReportIndex.setValues(parsedReports);
			}
			// On success a QUEUED step is recorded, listing the formats of all changed reports.
			reportStatus(null, contents, commit, statusIndex);
			return null;
		} catch (Throwable t) {
			// Any failure is recorded as a FAILED step and then rethrown so the run still fails; a
			// StorageException from reportStatus itself would replace the original error.
			reportStatus(t, contents, commit, statusIndex);
			throw t;
		}
	}

	/**
	 * Loads the commit's existing status, or starts a new one with the flag false. It adds the
	 * partition of each content, falling back to DEFAULT_PARTITION. Formats go into an EnumSet, so
	 * each appears once in enum order; three reports in two formats give a message naming two
	 * formats.
	 */
	static void reportStatus(Throwable error, List<ReportContent> contents, CommitDescriptor commit,
			ExternalAnalysisStatusIndex statusIndex) throws StorageException {
		ExternalAnalysisStatusInfo status = Optional.ofNullable(statusIndex.getStatus(commit))
				.orElse(new ExternalAnalysisStatusInfo(commit, false));
		EnumSet<EReportFormat> formats = EnumSet.noneOf(EReportFormat.class);
		for (ReportContent content : contents) {
			status.addPartition(content.getPartition().orElse(DEFAULT_PARTITION));
			formats.add(content.getFormat());
		}
		ExternalAnalysisProcessingStepInfo step = createStepInfo(EExternalAnalysisProcessingStatus.QUEUED, error);
		step.addMessage("Formats: " + StringUtils.concat(formats, ", "));
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/** Actually parses the content of the report file with {@code reportPath}. */
	private Optional<ExternalAnalysisImportInfos> parseReport(String reportPath, ReportContent reportContent)
			throws StorageException {
		// Created outside the try so the finally block can always pass it to the usage
		// integration; if creation throws, neither parsing nor usage integration runs.
		IReportParser parser = createAndInitParser(reportContent.getFormat());
		try {
			parser.parse(reportContent.getContent(),
					java.util.Optional.of(reportPath));
			ExternalAnalysisImportInfos infos = parser.getInfos();
			// The parser's infos are copied into a new container, and the aggregated coverage is
			// added to it. The original multi-file range coverage infos stay in the result too.
			ExternalAnalysisImportInfos externalAnalysisImportInfos = new ExternalAnalysisImportInfos();
			infos.getInfos().forEach(externalAnalysisImportInfos::addInfo);
			//aggregate multi coverages from the same test
			Map<String, LineCoverageInfo> aggregatedLineCoverageByOriginalPath = new HashMap<>();
			// Every multi-file range coverage info appends into one map keyed by original path, so
			// coverage of a file from several tests ends in a single entry.
			for (ExternalAnalysisImportInfoMultiFileRangeCoverage testwiseInfo :
					infos.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
				testwiseInfo.appendLineCoverageTo(aggregatedLineCoverageByOriginalPath);
			}
			// One line coverage info is added per map key. For example, tests touching A.java and
			// B.java add two infos.
			for (String originalPath : aggregatedLineCoverageByOriginalPath.keySet()) {
				externalAnalysisImportInfos.addInfo(
						new ExternalAnalysisImportInfoLineCoverage(originalPath,
								aggregatedLineCoverageByOriginalPath.get(originalPath)));
			}
			// Line coverages are timestamped with the commit timestamp
			for (ExternalAnalysisImportInfoLineCoverage info : externalAnalysisImportInfos
					.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
				// Covers both the parser's own line coverage and the aggregated infos, because the
				// filter runs on the new container.
				info.getData().setTimestamp(commit.getTimestamp());
			}

			// Corrects the location of Simulink findings
			CollectionUtils
					.map(externalAnalysisImportInfos.filterByType(ExternalAnalysisImportInfoFindings.class),
							ExternalAnalysisImportInfo::getData)
					.forEach(this::correctSimulinkLocations);

			// All infos of one report receive the same partition, taken from the report content or
			// the default.
			for (ExternalAnalysisImportInfo<?> info : externalAnalysisImportInfos.getInfos()) {
				String partition = reportContent.getPartition().orElse(DEFAULT_PARTITION);
				info.setPartition(partition);
			}
			return Optional.of(externalAnalysisImportInfos);
		} catch (ReportParserException e) {
			// Only ReportParserException is handled here: it is logged and the report is skipped
			// while the batch continues; other exceptions propagate.
			LOGGER.error("Failed parsing " + reportPath + ": " + e.getMessage(), e);
			return Optional.empty();
		} finally {
			// we need to persist the usages in any case even if report parsing fails
			integrateUsageDataIfEnabled(reportPath, parser);
		}
	}

	/**
	 * Replaces a finding's location only if its uniform path is a Simulink path and the location
	 * is a QualifiedNameLocation. The new location is mapped through the Simulink model info
	 * index; all other findings stay unchanged.
	 */
	private void correctSimulinkLocations(List<DetachedFinding> findings) {
		for (DetachedFinding finding : findings) {
			ElementLocation findingLocation = finding.getLocation();
			if (SimulinkFileSynchronizer.isSimulinkPath(findingLocation.getUniformPath())) {
				if (findingLocation instanceof QualifiedNameLocation) {
					finding.setLocation(
							SimulinkSourceFileMapper.correctSimulinkLocation((QualifiedNameLocation) findingLocation,
									simulinkModelInfoIndex));
				}
			}
		}
	}

	/**
	 * Integrates the usage data delta between the previous and the current content of the report into the usage
	 * count index, if enabled and supported by the parser.
	 *
	 * @param reportPath
	 * 		path to the report
	 */
	private void integrateUsageDataIfEnabled(String reportPath, IReportParser parser) throws StorageException {
		// Does nothing if the integrate-usage-data parameter is off or the parser does not
		// implement IUsageDataProvider.
		if (!integrateUsageData || !(parser instanceof IUsageDataProvider)) {
			return;
		}

		try {
			// A newly added report has no previous content; then an empty Optional is handed to
			// the parser instead of old text.
			ReportContent oldReportContent = previousReportContentIndex.getValue(reportPath);
			PairList<MethodLocation, Long> locationAndDeltas =
					((IUsageDataProvider) parser).extractUsageDataDelta(Optional.ofNullable(oldReportContent)
							.map(ReportContent::getContent));
			// Only deltas between old and new content are added, so counts in the index accumulate
			// across revisions.
			usageCountIndex.addUsageCountDeltas(locationAndDeltas);
		} catch (ReportParserException e) {
			// Failure to parse the old content is only logged; a StorageException from the index
			// still propagates.
			LOGGER.error("Failed parsing old report when persisting usage data for " + reportPath + ": " + e.getMessage(), e);
		}

	}

	/**
	 * Creates parsers and initializes parsers with common indices used by most parsers.
	 */
	private IReportParser createAndInitParser(EReportFormat format) {
		// The factory picks the parser implementation by report format.
		IReportParser parser = ReportParserFactory.createParser(format);
		// Every parser gets these shared indices; matchingPathsLookup is the lookup built at the
		// start of process.
		parser.init(tokenElementIndex, binaryElementIndex, matchingPathsLookup, typeIndex,
				externalFindingsGroupDescriptionIndex);

		// Parsers that handle ABAP scov data also need the method mapping index.
		if (parser instanceof IAbapScovHandlingParser) {
			((IAbapScovHandlingParser) parser).setAbapScovMethodMappingIndex(mappingIndex);
		}

		return parser;
	}

	/** Creates a new step info */
	public static ExternalAnalysisProcessingStepInfo createStepInfo(
			EExternalAnalysisProcessingStatus successStatus, Throwable error) {
		// A null error means the step succeeded.
		boolean processingSuccess = error == null;
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				getStatus(successStatus, processingSuccess), processingSuccess);
		// The error's message is kept with a "Fatal: " prefix.
		if (error != null) {
			step.addMessage("Fatal: " + error.getMessage());
		}
		return step;
	}

	/**
	 * Returns the given status on success and FAILED otherwise. For example,
	 * createStepInfo(QUEUED, exception) yields a FAILED step marked as unsuccessful.
	 */
	private static EExternalAnalysisProcessingStatus getStatus(EExternalAnalysisProcessingStatus successStatus,
			boolean processingSuccess) {
		if (processingSuccess) {
			return successStatus;
		} else {
			return EExternalAnalysisProcessingStatus.FAILED;
		}
	}

}

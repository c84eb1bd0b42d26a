package com.melnevo.index.external.input;

import com.google.common.collect.Iterables;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.tracing.SimulinkSourceFileMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Integrates the reports of a committed external analysis upload session into
 * the external analysis result index.
 */
public class IntegrateImportedAnalysisResultsTrigger extends PrivilegedTriggerBase {

	/** Timestamp offset for an upload placed after an existing upload. */
	private static final int UPLOAD_TO_OTHER_UPLOAD_OFFSET = 1;

	/**
	 * Default (maximum) amount of reports read for each batch for which external
	 * analysis results are imported. Having a batch size prevents this trigger from
	 * trying to read too many reports into memory at once.
	 */
	public static final int MAX_BATCH_SIZE = 200;

	/** MiB of memory we roughly need per MiB of a single report */
	private static final int REPORT_BLOW_UP = 100;

	/** Session index. */
	private ExternalAnalysisImportSessionIndex sessionIndex;

	/** Token Element Index. */
	private TokenElementIndex contentIndex;

	/** Simulink model index. */
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Metric directory index. */
	private MetricDirectoryIndex metricsDirectoryIndex;

	/** Path corrector. */
	private PathCorrector pathCorrector;

	/** Index for the analysis results. */
	private ExternalAnalysisResultIndex resultIndex;

	/** Recorder for the stored analysis results. */
	private RecordingStore resultRecorder;

	/** Messages collected during processing, stored with the processing status. */
	private final List<String> messages = new ArrayList<>();

	/** Report integrator. */
	private ReportIntegrator reportIntegrator;

	/** Test-wise coverage Integrator. */
	private TestWiseToLineCoverageIntegrator testWiseCoverageIntegrator;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openRawProjectStorageSystem(jobDescriptor.getProjectName());
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisStatusIndex.class, /* historyAccessOption */ null);
		sessionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, /* historyAccessOption */ null);
		ExternalAnalysisSessionInfo session = getSession();

		CommitDescriptor plainWriteCommit = createUploadCommit(session, projectStorageSystem);
		LOGGER.info("Using write commit: " + plainWriteCommit);

		try {
			IStorageSystem rawProjectStorageSystem = indexLayer.openRawStorageSystem(jobDescriptor.getProjectName());
			ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> modifier = new ExternalUploadIndexModifier<>(
					rawProjectStorageSystem, indexLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()),
					InMemoryStore::new, "external-analysis-results", ExternalAnalysisResultIndex.class);

			ExternalUploadIndexModifier.AdditionInfo additionInfo = modifier.prepareForAddition(plainWriteCommit);

			// Global indexes are read directly, not through the modification storage system.
			SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

			CommitResolvingStorageSystem commitResolvingProjectStorageSystem = new CommitResolvingStorageSystem(
					modifier.getModificationStorageSystem(),
					indexLayer.getStorageSystemCacheProvider(jobDescriptor.getProjectName()), new CommitResolver(),
					false);

			createIndexes(commitResolvingProjectStorageSystem, globalStorageSystem, plainWriteCommit,
					additionInfo.getArtificialWriteCommit());
			// Clear the session's partition before processing anything
			resultIndex.removePartition(session.getPartition());

			// Delete session only after session was processed
			synchronized (ExternalAnalysisImportSessionIndex.class) {
				try {
					processSession(session, additionInfo.getArtificialWriteCommit());
				} finally {
					sessionIndex.deleteSession(session.getSessionId());
				}
			}
			// Completion comes after processing and session deletion, so an exception above skips
			// it and the failure branch records the status instead.
			modifier.completeAddition(additionInfo);

			// The change retriever is scheduled only when no rollback was scheduled.
			if (!modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), indexLayer)) {
				scheduleExternalAnalysisResultsChangeRetriever();
			}
			storeProcessingStatus(true, session, plainWriteCommit, statusIndex);
		} catch (Throwable t) {
			messages.add("Fatal: " + t.getMessage());
			storeProcessingStatus(false, session, plainWriteCommit, statusIndex);
			throw t;
		}
	}

	private void storeProcessingStatus(boolean success, ExternalAnalysisSessionInfo session,
									   CommitDescriptor actualCommit, ExternalAnalysisStatusIndex statusIndex) throws StorageException {
		// The status is looked up under the session commit, which can differ from the write commit
		// chosen in createUploadCommit.
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(session.getCommit());
		if (status == null) {
			// A new status is created directly at the actual write commit, so no old entry needs
			// removing.
			status = new ExternalAnalysisStatusInfo(actualCommit, true);
		} else if (!session.getCommit().equals(actualCommit)) {
			// The status is stored per commit, so the old entry is removed before moving it to the actual commit.
			statusIndex.removeStatus(status);
			status.setCommit(actualCommit);
		}

		status.setMessage(session.getMessage());
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.STORED, success);
		// Messages gathered during this run, including a fatal message added by the caller, are
		// attached to the STORED step.
		step.addMessages(messages);
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/**
	 * Creates a commit that will be used to store the upload.
	 * <p>
	 * The commit is placed at the first timestamp at or after the scheduling commit
	 * (optionally moved to the last actual commit) that does not hold an upload yet.
	 */
	private CommitDescriptor createUploadCommit(ExternalAnalysisSessionInfo session,
												SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);

		CommitDescriptor uploadCommit = jobDescriptor.getSchedulingCommit();
		long timeOffset = 0;
		if (session.shouldMoveUploadToLastCommit()) {
			// A lookup with no result keeps the scheduling commit, so the upload is then placed 20
			// after the scheduling commit itself.
			uploadCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(uploadCommit, 0)
					.orElse(uploadCommit);
			// Place the upload a fixed offset after the last actual commit.
			timeOffset = 20;
		}

		// This overrides the offset of 20 set for a moved upload, so a moved upload that collides
		// starts one millisecond after the last actual commit instead.
		if (hasUploadAtCommit(projectStorageSystem, uploadCommit)) {
			// An upload already exists at this commit, so start directly after it.
			timeOffset = UPLOAD_TO_OTHER_UPLOAD_OFFSET;
		}
		CommitDescriptor result;
		// The loop runs at least once, so with no existing upload and no move the result equals
		// the scheduling commit timestamp plus zero.
		do {
			result = new CommitDescriptor(uploadCommit.getBranchName(), uploadCommit.getTimestamp() + timeOffset);
			// Move forward until a timestamp without an upload is found
			timeOffset++;
		} while (hasUploadAtCommit(projectStorageSystem, result));
		return result;
	}

	private static boolean hasUploadAtCommit(SchemaAwareStorageSystem projectStorageSystem, CommitDescriptor uploadCommit) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption
				.readTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp());
		ExternalAnalysisResultIndex externalAnalysisIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisResultIndex.class, historyAccess);
		ExternalAnalysisCommitInfo commitInfo = externalAnalysisIndex.getCommitInfo();
		// The history read at a timestamp can return the commit info of an earlier upload, so only
		// an exact timestamp match counts as an upload at this commit.
		return commitInfo != null && uploadCommit.getTimestamp() == commitInfo.getTimestamp();
	}

	/** Processes the session. */
	private void processSession(ExternalAnalysisSessionInfo session, CommitDescriptor artificialWriteCommit) throws StorageException {
		List<String> reportPaths = sessionIndex.getUniformPathsInSession(session);

		// Process the reports in batches to limit memory usage.
		for (List<String> pathChunk : Iterables.partition(reportPaths, getBatchSizeForSession(session))) {
			importForPaths(session, pathChunk);
		}

		// Test-wise coverage persisted after all batches yields extra paths, whose results are
		// written like those of the batches.
		Set<ImportInfoPath> paths = testWiseCoverageIntegrator.persistState(session);
		createAndStoreExternalAnalysisResultsForPaths(session, paths);

		// The recorded delta covers every write made to the result index since it was opened, with
		// the partition prefix removed.
		resultIndex.setCommitInfo(new ExternalAnalysisCommitInfo(artificialWriteCommit, session,
				stripPartitionPrefix(resultRecorder.obtainDelta(), session)));
	}

	/**
	 * Determine batch size based on maximum report size and expected blow-up (i.e.
	 * how much memory we need during processing)
	 */
	private static int getBatchSizeForSession(ExternalAnalysisSessionInfo session) {
		// Integer division truncates reports under 1 MiB to zero, so such sessions always get the
		// maximum batch size.
		long neededMemory = (session.getMaxReportSize() / 1048576) * REPORT_BLOW_UP;

		if (neededMemory <= 0) {
			return MAX_BATCH_SIZE;
		}
		// assumes roughly 2048 MiB of memory for a batch
		int batchSize = (int) (2048 / neededMemory);
		// The result is kept between 1 and MAX_BATCH_SIZE, so each batch holds at least one report
		// even when a single report exceeds the assumed budget.
		return Math.min(MAX_BATCH_SIZE, Math.max(batchSize, 1));
	}

	/**
	 * Schedules the trigger that retrieves the changes of the external analysis
	 * results.
	 */
	private void scheduleExternalAnalysisResultsChangeRetriever()
			throws StorageException {
		SchedulerCommunicator.scheduleExternallyStartedTrigger(this.indexLayer, this.jobDescriptor.getProjectName(),
				ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
	}

	/** Strips the partition prefix of the session from the given {@link KeyDelta}. */
	private static KeyDelta stripPartitionPrefix(KeyDelta delta, ExternalAnalysisSessionInfo session) {
		String partition = session.getPartition();
		return stripPartitionPrefix(delta, partition);
	}

	/**
	 * Removes the partition prefix from the given {@link KeyDelta} so that the first path part is the actual file path
	 */
	public static KeyDelta stripPartitionPrefix(KeyDelta delta, String partition) {
		// The prefix is the path key for an empty path in this partition, so stripping it leaves
		// the file path as the first path part.
		String prefix = ExternalAnalysisResultIndex.makePathKey(partition, "");
		return new KeyDelta(stripPrefix(delta.getAddedOrChangedKeysAsStrings(), prefix),
				stripPrefix(delta.getDeletedKeysAsStrings(), prefix));
	}

	/** Strips the given prefix from all keys. */
	private static Collection<StorageKey> stripPrefix(List<String> keys, String prefix) {
		return CollectionUtils.map(keys, key -> new StorageKey(StringUtils.stripPrefix(key, prefix)));
	}

	/** Create index reader and modifiers. */
	private void createIndexes(
			SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem,
			CommitDescriptor plainWriteCommit,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption
				.readTimestamp(plainWriteCommit.getBranchName(), plainWriteCommit.getTimestamp());
		contentIndex = projectStorageSystem
				.openProjectIndex(TokenElementIndex.class, "content", historyAccess);
		simulinkModelInfoIndex = projectStorageSystem
				.openProjectIndex(SimulinkModelInfoIndex.class, historyAccess);
		metricsDirectoryIndex = projectStorageSystem
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccess);
		PathLookupIndex pathLookupIndex = projectStorageSystem
				.openProjectIndex(PathLookupIndex.class, historyAccess);
		IMatchingPathsLookup matchingPathsLookup = pathLookupIndex.createFullLookup();
		pathCorrector = new PathCorrector(matchingPathsLookup, getLogger(),
				contentIndex.getAllKeys());
		reportIntegrator = createReportIntegrator(projectStorageSystem, globalStorageSystem, historyAccess, matchingPathsLookup);
		testWiseCoverageIntegrator = new TestWiseToLineCoverageIntegrator(sessionIndex, pathCorrector);

		createResultIndex(projectStorageSystem, artificialWriteCommit);
	}

	private ReportIntegrator createReportIntegrator(SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, HistoryAccessOption historyAccess, IMatchingPathsLookup matchingPathsLookup) throws StorageException {
		BinaryElementIndex binaryElementIndex = projectStorageSystem
				.openProjectIndex(BinaryElementIndex.class, historyAccess);
		TypeIndex typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccess);
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, /* historyAccessOption */ null);
		return new ReportIntegrator(
				sessionIndex,
				matchingPathsLookup,
				typeIndex,
				externalFindingsGroupDescriptionIndex, contentIndex, binaryElementIndex, pathCorrector);
	}

	/** Creates the result index, recording all writes to its store. */
	private void createResultIndex(SchemaAwareStorageSystem projectStorageSystem, ParentedCommitDescriptor artificialWriteCommit)
			throws StorageException {
		// Wrap result index store into a decorator to record all writes in the store.
		projectStorageSystem.getSchema().setDecorator(store -> {
			// resultRecorder is assigned inside the decorator callback; processSession reads its
			// delta, so this index must be opened first.
			resultRecorder = new RecordingStore(store);
			return resultRecorder;
		});
		HistoryAccessOption historyAccess = HistoryAccessOption
				.readHeadWriteTimestamp(artificialWriteCommit.getBranchName(), artificialWriteCommit.getTimestamp());

		CommitDescriptor parentCommit = artificialWriteCommit.getFirstParentCommit();
		// A first commit has no parent, and then no explicit parent is set for the history read.
		if (parentCommit != null) {
			historyAccess.setExplicitParentCommit(parentCommit.getBranchName(),
					parentCommit.getTimestamp());
		}

		resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class, historyAccess);
		// Resetting the decorator keeps later index openings on this schema from replacing the
		// recorder.
		projectStorageSystem.getSchema().setDecorator(null);
	}

	/**
	 * Returns the session to be processed.
	 */
	private ExternalAnalysisSessionInfo getSession() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		String sessionId = sessionIndex.getSessionIdByCommit(schedulingCommit);
		// A missing session ID or session fails with an assertion instead of processing nothing.
		CCSMAssert.isNotNull(sessionId, "Could not find session ID for commit " + schedulingCommit);
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new AssertionError("Could not find session for id " + sessionId));
		// Only committed sessions are integrated; an open session may still receive reports.
		CCSMAssert.isTrue(!session.isOpen(), "Session " + sessionId + " not committed!");
		return session;
	}

	/** Imports all reports located for the given paths. */
	private void importForPaths(ExternalAnalysisSessionInfo session, List<String> uniformPaths)
			throws StorageException {
		Set<ImportInfoPath> paths = pathCorrector.correctPaths(uniformPaths);
		List<ExternalAnalysisImportInfos> newImportInfos = reportIntegrator.processReports(paths, session);
		testWiseCoverageIntegrator.convertTestWiseCoverageToLineCoverage(newImportInfos);
		createAndStoreExternalAnalysisResultsForPaths(session, paths);
	}

	/** Creates and stores the analysis results for the given paths. */
	private void createAndStoreExternalAnalysisResultsForPaths(ExternalAnalysisSessionInfo session, Set<ImportInfoPath> paths) throws StorageException {
		Map<String, ExternalAnalysisImportInfos> importInfosByOriginalPath =
				sessionIndex.getImportInfos(session, CollectionUtils.map(paths, ImportInfoPath::getOriginalPath));
		// Content elements are fetched in the iteration order of paths, and the lambda below pairs
		// them by position with the same set.
		List<TokenElementInfo> contentElements = contentIndex.getValues(CollectionUtils.map(paths, ImportInfoPath::getCorrectedPath));
		PairList<String, ExternalAnalysisResults> resultValues = new PairList<>();

		CollectionUtils.forEachWithException(paths, contentElements, (path, contentElement) -> {
			ExternalAnalysisImportInfos importInfos = importInfosByOriginalPath.get(path.getOriginalPath());
			// Every corrected path must have import infos under its original path; otherwise the
			// assertion fails the whole trigger.
			CCSMAssert.isNotNull(importInfos, "No import info found for " + path.getCorrectedPath());
			ExternalAnalysisResults results = createExternalAnalysisResult(path.getCorrectedPath(), importInfos, contentElement);
			// Empty results are not written, so paths without any usable result add no key to the
			// partition.
			if (!results.isEmpty()) {
				resultValues.add(path.getCorrectedPath(), results);
			}
		});
		resultIndex.setAnalysisResults(session.getPartition(), resultValues);
	}

	/**
	 * Create a {@link ExternalAnalysisResults} for the given path from the {@link ExternalAnalysisImportInfos},
	 * corrected with the given content element
	 */
	private ExternalAnalysisResults createExternalAnalysisResult(String uniformPath, ExternalAnalysisImportInfos importInfos, TokenElementInfo contentElement) throws StorageException {
		ExternalAnalysisResults results = new ExternalAnalysisResults();
		for (ExternalAnalysisImportInfo<?> importInfo : importInfos) {
			createExternalAnalysisResult(uniformPath, importInfo, contentElement).ifPresent(results::addResult);
		}

		// Several line coverage results for one file are merged into a single result.
		results.mergeResultsOfType(ExternalAnalysisResultLineCoverage.class, ExternalAnalysisResultLineCoverage::mergeCoverage);
		return results;
	}

	/**
	 * Create a single {@link ExternalAnalysisResult} from given the {@link ExternalAnalysisImportInfo},
	 * corrected with the given content element
	 */
	private Optional<ExternalAnalysisResult<?>> createExternalAnalysisResult(String uniformPath, ExternalAnalysisImportInfo<?> importInfo, TokenElementInfo contentElement) throws StorageException {
		// Metric schema changes, test executions, process artifacts and test artifacts do not
		// depend on file content, so they skip the content check.
		if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange
				|| importInfo instanceof ExternalAnalysisImportInfoTestExecution
				|| ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
				|| TestArtifactUtils.isTestArtifact(uniformPath)) {
			// These results are not adjusted to the file content
			return Optional.of(importInfo.createAnalysisResult());
		}
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// Architecture metrics are kept only for paths known to the metrics directory index;
			// others are dropped and logged.
			if (metricsDirectoryIndex.getValue(uniformPath) == null) {
				// Do not write metrics for a path without directory info.
				LOGGER.error("Cannot add metrics to a path that does not exist: " + uniformPath);
				return Optional.empty();
			}
			return Optional.of(importInfo.createAnalysisResult());
		}
		return createFileResult(uniformPath, contentElement, importInfo);
	}

	/**
	 * Create a file result for a regular file (not test, process etc.), when the content element is known
	 */
	private Optional<ExternalAnalysisResult<?>> createFileResult(String uniformPath, TokenElementInfo contentInfo, ExternalAnalysisImportInfo<?> importInfo) throws StorageException {
		// Files missing from the content index at the write commit are skipped with a warning
		// instead of failing the import; their line coverage is kept as reported, for the persister
		// to store once a commit before the upload's time adds the file.
		if (contentInfo == null) {
			if (importInfo instanceof ExternalAnalysisImportInfoLineCoverage) {
				return Optional.of(importInfo.createAnalysisResult());
			}
			LOGGER.warn("Obtained external results for a file that is not in the index: " + uniformPath);
			return Optional.empty();
		}

		// The result is still created after this error is logged; the log only flags the
		// unexpected report.
		if (importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo) {
			// process step reports are only expected for process paths
			LOGGER.error("Non-process path " + uniformPath + " contained process metrics!");
		}

		try {
			return Optional.of(importInfo.createAdjustedAnalysisResult(contentInfo, uniformPath, this::createFindingsAdjuster,
					IntegrateImportedAnalysisResultsTrigger::createDependencyAdjuster));
		} catch (SolmeRioException e) {
			// The engine exception is wrapped so the original error is kept as the cause.
			throw new StorageException(e);
		}
	}

	/**
	 * In case the location of a
	 * dependency uses line numbers as offsets we fill
	 * those out too.
	 * <p>
	 * Updates the given object in place.
	 */
	private static void fillInMissingOffsets(String content, ExternalDependencyInfo dependencyInfo) {
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(content);

		List<ExternalDependencyInfo.Dependency> dependencies = dependencyInfo.getDependencies();

		for (ExternalDependencyInfo.Dependency dependency : dependencies) {
			List<TextRegionLocation> locations = new ArrayList<>(
					dependency.getLocations());
			// Locations are copied before the list is cleared, so the list is rebuilt in its
			// original order with filled offsets.
			dependency.getLocations().clear();

			for (TextRegionLocation location : locations) {
				dependency.getLocations().add(
						IndexFindingUtils.fillInMissingOffsets(location,
								lineOffsetConverter, content));
			}
		}
	}

	/**
	 * Creates an adjuster that fills in missing offsets using the imported content,
	 * adjusts the finding locations, corrects Simulink locations and sets the
	 * finding timestamps.
	 */
	private ExternalAnalysisImportInfo.IFindingAdjuster createFindingsAdjuster(String importedContent, LocationAdjuster adjuster) {
		return findings -> {
			// Offsets are filled from the imported content before the location adjuster runs,
			// since it maps the imported content onto the indexed content.
			ArrayList<DetachedFinding> adjustedFindings = IndexFindingUtils.adjustFindingLocations(adjuster, fillInMissingOffsets(findings, importedContent));
			adjustedFindings = correctSimulinkLocations(adjustedFindings);
			return correctFindingTimestamps(adjustedFindings);
		};
	}

	/**
	 * Creates an adjuster for the dependencies that fills in possibly
	 * missing offsets.
	 */
	private static ExternalAnalysisImportInfo.IDependencyAdjuster createDependencyAdjuster(String importedContent) {
		return dependencyInfo -> {
			fillInMissingOffsets(importedContent, dependencyInfo);
			return dependencyInfo;
		};
	}

	/**
	 * Correct locations for Simulink files.
	 */
	private ArrayList<DetachedFinding> correctSimulinkLocations(ArrayList<DetachedFinding> findings) {
		if (findings.isEmpty()) {
			return findings;
		}
		// All findings are taken to share the path of the first one, so one check decides Simulink
		// correction for the whole list.
		String path = findings.get(0).getLocation().getUniformPath();
		if (!SimulinkFileSynchronizer.isSimulinkPath(path)) {
			return findings;
		}

		for (DetachedFinding finding : findings) {
			if (finding.getLocation() instanceof QualifiedNameLocation) {
				finding.setLocation(SimulinkSourceFileMapper.correctSimulinkLocation(
						(QualifiedNameLocation) finding.getLocation(), simulinkModelInfoIndex));
			}
		}
		return findings;
	}

	/** Sets the standard timestamp for external analysis results */
	private static List<IndexFinding> correctFindingTimestamps(List<DetachedFinding> adjustedFindings) {
		// Every finding gets timestamp zero, the standard timestamp for external analysis results.
		return CollectionUtils.map(adjustedFindings, finding -> new IndexFinding(finding, 0));
	}

	/**
	 * Fills in missing start/end offsets if only line information is available.
	 * Changes the given findings in place!
	 */
	private static List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings, String content) {
		// lazily initialized as it is only needed for findings without valid offsets
		LineOffsetConverter converter = null;

		for (DetachedFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}
			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			if (IndexFindingUtils.hasValidOffsets(location)) {
				continue;
			}
			// The converter is built only once a finding needs it, saving the line scan when all
			// offsets are valid.
			if (converter == null) {
				converter = new LineOffsetConverter(content);
			}

			// fall back to an element location if the line information is invalid
			if (!converter.isValidLine(location.getRawStartLine()) || !converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(
						new ElementLocation(location.getLocation(), location.getUniformPath()));
				continue;
			}

			finding.setLocation(IndexFindingUtils.fillInMissingOffsets(location, converter, content));
			// Statement path offsets are converted only for findings whose own offsets needed
			// filling in.
			convertStatementPathOffsets(finding, converter, content);
		}
		return findings;
	}

	/**
	 * Converts all statement elements in the statement path of the finding.
	 */
	private static void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter, String content) {
		if (finding.getStatementPath().isEmpty()) {
			return;
		}
		for (StatementPathElement pathElement : finding.getStatementPath()) {
			// Every statement path element is cast to TextRegionLocation; a different location
			// type raises a ClassCastException.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			pathElement.setLocation(IndexFindingUtils.fillInMissingOffsets(pathElementLocation, converter,
					content));
		}
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadOnlyPreviousStores() {
		// These are the stores opened read-only in createIndexes and createReportIntegrator.
		return CollectionUtils.unionSet(super.getReadOnlyPreviousStores(),
				Arrays.asList("content",
						"binary-content", "simulink-model-info",
						"path-lookup", "types", "metrics-dir"));
	}
}

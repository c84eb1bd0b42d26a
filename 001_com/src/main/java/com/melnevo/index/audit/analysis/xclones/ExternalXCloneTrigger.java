package com.melnevo.index.audit.analysis.xclones;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Trigger that compares the contents of an external folder with internal files. */
public class ExternalXCloneTrigger extends PrivilegedTriggerBase {

	/** Maximum size of an external file in characters. */
	private static final int FILE_SIZE_LIMIT = 1048576;

	/** Maximum number of files that are excluded due to size that are reported within the status page. */
	private static final int FILE_SIZE_REPORTING_LIMIT = 10;

	/** Maximum number of clones of one external clone class that get reported. */
	private static final int CLONE_MAX_EXTERNAL_FILES = 2;

	/** Maximum number of reported clone classes in total. */
	private static final int MAX_CLONE_CLASSES = 1000;

	/** How often the status file is stored. */
	private static final long STATUS_UPDATE_PERIOD_MILLIS = 5000;

	/** Unique ID of the external file computed during the clone detection. */
	private static final String EXTERNAL_FILE = "__external__file__";

	/** Empty index used for the {@link CloneChunkIndexInverter}, as these cannot be {@code null}. */
	private static final CloneChunkByPathIndex EMPTY_BY_PATH_INDEX = new CloneChunkByPathIndex(new InMemoryStore());

	/** This trigger's main index. */
	private ExternalXCloneIndex externalXCloneIndex;

	/** The object that stores the current state of this trigger. */
	private ExternalXCloneStatus status;

	/** Cached serialized form of the status, used to prevent unnecessary writes. */
	private byte[] previousSerializedStatus = new byte[0];

	/** Number of clone classes reported by the current run. */
	private int numberOfClones = 0;

	/** Timestamp of the current run's start. */
	private long startTime;

	/** List of files that were excluded due to size. */
	private final List<String> sizeExcludedFiles = new ArrayList<>();

	@Override
	public void execute() throws StorageException {
		startTime = System.currentTimeMillis();
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getProjectName());
		externalXCloneIndex = projectStorageSystem.openProjectIndex(ExternalXCloneIndex.class, null);
		status = externalXCloneIndex.getStatus();

		// check if we should actually run
		String token = UUID.randomUUID().toString();
		// The status keeps the token of a running detection; a run that finds an incomplete status
		// with a token refuses to start. A failed run drops its token, so later runs start again.
		if (StringUtils.isEmpty(status.getTriggerToken())) {
			status.setTriggerToken(token);
		} else if (!token.equals(status.getTriggerToken()) && !status.isCompleted()) {
			getLogger().error("Attempted to schedule second run in parallel!");
			return;
		}

		// Daemon timer so a hanging status writer cannot keep the JVM alive; it writes the status
		// every 5 seconds while detection runs.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateStatus();
			}
		}, STATUS_UPDATE_PERIOD_MILLIS, STATUS_UPDATE_PERIOD_MILLIS);

		try {
			detectClones();
		} catch (SolmeRioException | IOException | AssertionError | RuntimeException e) {
			status.setMessage("Failed with exception: " + e.getMessage());
			status.setTriggerToken(null);
			getLogger().error(e.getMessage(), e);
		}

		// The timer is cancelled before the final write so the last status reflects the end state.
		timer.cancel();
		updateStatus();
	}

	/** Writes the latest status to the index, if it was updated since the last call. */
	private void updateStatus() {
		try {
			byte[] serialized = StorageUtils.serialize(status);
			if (Arrays.equals(serialized, previousSerializedStatus)) {
				return;
			}
			previousSerializedStatus = serialized;
			externalXCloneIndex.updateStatus(status);
		} catch (StorageException e) {
			getLogger().error("Failed to update status: " + e.getMessage(), e);
		}
	}

	/**
	 * Finds external clones.
	 */
	private void detectClones() throws SolmeRioException, IOException {
		status.setMessage("Deleting old results");
		// Old results are cleared before parameters are parsed, so a bad parameter leaves an empty
		// result.
		externalXCloneIndex.clearClones();
		ExternalXClonesParameter parameters = JsonUtils.deserializeFromJson(jobDescriptor.getParameter(),
				ExternalXClonesParameter.class);

		List<File> files = collectFiles(parameters);

		detectClones(files, parameters);

		status.setMessage("Detection completed");
		status.setDetails("Processed " + files.size() + " files", "Detected " + numberOfClones + " clone classes",
				"Overall time: " + DateUtils.formatDurationHumanReadable(
						Duration.ofMillis(System.currentTimeMillis() - startTime)));
		if (numberOfClones > MAX_CLONE_CLASSES) {
			status.addDetails("Note that we found more clones than the detection limit of " + MAX_CLONE_CLASSES + "; "
					+ "only the first clone classes are shown.");
		}
		if (!sizeExcludedFiles.isEmpty()) {
			// Lists at most 10 of the excluded file names, e.g. 25 excluded files show the first
			// 10.
			status.addDetails("Note that " + sizeExcludedFiles.size() + " files where excluded because they were too large (> " + FILE_SIZE_LIMIT + " characters), "
					+ "including " + sizeExcludedFiles.subList(0, Math.min(sizeExcludedFiles.size(), FILE_SIZE_REPORTING_LIMIT)));
		}
		status.setCompleted();
	}

	/**
	 * Collects external artifact files.
	 */
	private List<File> collectFiles(ExternalXClonesParameter parameters) throws IOException {
		status.setMessage("Collecting files ...");
		String[] relativePaths = AntPatternDirectoryScanner.scan(parameters.externalPath, true,
				parameters.include.split("[,\\s]+"), parameters.exclude.split("[,\\s]+"));
		return Arrays.stream(relativePaths).map(path -> new File(parameters.externalPath, path))
				.collect(Collectors.toList());
	}

	/**
	 * Detects external clones of the provided files.
	 */
	private void detectClones(List<File> files, ExternalXClonesParameter parameters) throws SolmeRioException {
		status.setMessage("Running detection ...");
		IStorageSystem rawProjectStorageSystem = indexLayer.getRawStorageSystemProvider()
				.openStorageSystem(jobDescriptor.getProjectName());
		StorageCacheProvider.StorageSystemCacheProvider projectStorageSystemCacheProvider = indexLayer.getStorageCacheProvider()
				.getCacheProvider(jobDescriptor.getProjectName());
		// The inner transactional layer is never committed, so nothing written during detection
		// reaches the raw project storage; the outer layer's commit only lands here.
		TransactionalStorageSystem neverCommittedTransactionalStorageSystem = new TransactionalStorageSystem(
				rawProjectStorageSystem, projectStorageSystemCacheProvider, InMemoryStore::new);
		StorageCacheProvider.StorageSystemCacheProvider standaloneCacheProvider = StorageCacheRegistry.createStandaloneCacheProvider();
		// The outer layer is committed once after opening the stores and then rolled back per
		// file, so each external file is detected against the project's chunks without the
		// previous external file's chunks.
		TransactionalStorageSystem transactionalStorageSystem = new TransactionalStorageSystem(
				neverCommittedTransactionalStorageSystem, standaloneCacheProvider, InMemoryStore::new);
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(transactionalStorageSystem,
				standaloneCacheProvider);

		HistoryAccessOption historyAccess =
				HistoryAccessOption.readHeadWriteTimestamp(getDefaultBranchName(), System.currentTimeMillis());
		CloneChunkByPathIndex byPathIndex = new CloneChunkByPathIndex(projectStorageSystem.openStoreChecked(
				"clone-chunks-by-path", CloneChunkByPathIndex.class, projectStorageSystem, false, historyAccess));
		CloneChunkByHashIndex byHashIndex = new CloneChunkByHashIndex(projectStorageSystem.openStoreChecked(
				"clone-chunks-by-hash", CloneChunkByHashIndex.class, projectStorageSystem, false, historyAccess));
		// Commits the store setup into the never-committed layer so the per-file rollback keeps
		// the opened indexes but discards inserted chunks.
		transactionalStorageSystem.commit();
		int chunkLength = byPathIndex.getChunkLength();

		// Progress is reported for file 0 and every 100th file after it.
		for (int i = 0; i < files.size(); i++) {
			if (i % 100 == 0) {
				reportProgress(i, files.size());
			}

			// Discard the uncommitted changes made while processing the previous file.
			transactionalStorageSystem.rollback();

			try {
				detectClones(files.get(i), chunkLength, byPathIndex, byHashIndex, parameters.minLength,
						getFileIncludedPredicate(parameters.uniformPath, projectStorageSystem, historyAccess));
			} catch (Exception e) {
				getLogger().error("Error during detection against " + files.get(i).getAbsolutePath() + ": "
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns a {@link Predicate} that determines whether a file is included in the detection or not.
	 * If there's an architecture artifact, returns a predicate that only includes the source files in that artifact.
	 * Otherwise, returns a predicate that includes every file below the given {@code uniformPath}.
	 */
	private static Predicate<String> getFileIncludedPredicate(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) throws SolmeRioException {
		// Architecture artifact paths restrict matches to the artifact's source files; any other
		// path is treated as a prefix.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			Set<String> sourceFiles = ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath, projectStorageSystem, historyAccessOption);
			return sourceFiles::contains;
		} else {
			// Plain prefix test, so "src/a" also matches "src/ab/...".
			return s -> s.startsWith(uniformPath);
		}
	}

	/** Detects all external clones of the given file. */
	private void detectClones(File file, int chunkLength, CloneChunkByPathIndex byPathIndex,
			CloneChunkByHashIndex byHashIndex, int minCloneLength, Predicate<String> isFileIncluded)
			throws IOException, SolmeRioException, StorageException {
		// Every external file is indexed under the same fixed path, which is why the previous
		// file's chunks must be rolled back first.
		String content = FileSystemUtils.readFileUTF8(file);
		if (content.length() > FILE_SIZE_LIMIT) {
			sizeExcludedFiles.add(file.getAbsolutePath());
			return;
		}
		TokenElementInfo element =
				TokenElementInfo.createWithLocalPreprocessing(EXTERNAL_FILE, ELanguage.fromFile(file), content);
		byPathIndex.insertFiles(Collections.singletonList(element), chunkLength);

		runCloneIndexInverter(byPathIndex, byHashIndex);

		new CloneDetector(byPathIndex, byHashIndex).reportClones(Collections.singletonList(EXTERNAL_FILE),
				new IndexWritingCloneClassReporter(file.getAbsolutePath(), minCloneLength, isFileIncluded),
				minCloneLength, false);
	}

	/**
	 * Runs the {@link CloneChunkIndexInverter} for the external file.
	 */
	private void runCloneIndexInverter(CloneChunkByPathIndex byPathIndex, CloneChunkByHashIndex byHashIndex)
			throws SolmeRioException {
		CloneChunkIndexInverter inverter = new CloneChunkIndexInverter();
		// The inverter needs two by-path indexes; the empty one stands for the second since it
		// must not be null.
		inverter.setCloneChunkByPathIndexes(byPathIndex, EMPTY_BY_PATH_INDEX);
		inverter.byHashIndex = byHashIndex;
		inverter.setContentIndex(null,
				new KeyDelta(Collections.singletonList(new StorageKey(EXTERNAL_FILE)), Collections.emptyList()));
		inverter.init(new DelegatingSolmeRioProcessorInfo());
		inverter.process();
	}

	/** Reports current scan progress to the status. */
	private void reportProgress(int count, int fileCount) {
		long seconds = (long) ((System.currentTimeMillis() - startTime) / 1000.0);
		status.setDetails("Processing file " + count + " of " + fileCount, "Detected " + numberOfClones + " clones so far",
				"Running for " + DateUtils.formatDurationHumanReadable(Duration.ofSeconds(seconds)));
		if (count > 0) {
			// Linear estimate from the average per file, e.g. 50 seconds for 100 of 300 files
			// gives 100 seconds remaining.
			long remaining = (long) (((double) seconds / count) * (fileCount - count));
			status.addDetails(
					"Estimated remaining time: " + DateUtils.formatDurationHumanReadable(Duration.ofSeconds(remaining)));
		}
	}

	/**
	 * Stores reported clones into the {@link ExternalXCloneIndex}.
	 */
	private class IndexWritingCloneClassReporter implements ICloneClassReporter {

		/** The absolute path of the external file whose source code we compare to the project. */
		private final String externalFilePath;

		/** Minimum normalized length of reported clone classes. */
		private final int minCloneLength;

		private final Predicate<String> isFileIncluded;

		/**
		 * Reports clone classes of one external file, keeping only internal clones accepted by the
		 * predicate.
		 */
		public IndexWritingCloneClassReporter(String externalFilePath, int minCloneLength, Predicate<String> isFileIncluded) {
			this.externalFilePath = externalFilePath;
			this.minCloneLength = minCloneLength;
			this.isFileIncluded = isFileIncluded;
		}

		@Override
		public boolean shouldReport(int normalizedLength, int numberOfClones) {
			return normalizedLength >= minCloneLength;
		}

		@Override
		public void report(CloneClass cloneClass) throws SolmeRioException {
			List<Clone> clonesInExternalFile = new ArrayList<>();
			List<Clone> clonesInInternalFile = new ArrayList<>();
			for (Clone clone : cloneClass.getClones()) {
				if (clone.getUniformPath().equals(EXTERNAL_FILE)) {
					// a clone class can have several clones in the external file
					// we only report a limited number of them
					if (clonesInExternalFile.size() < CLONE_MAX_EXTERNAL_FILES) {
						clonesInExternalFile.add(clone);
					}
				} else if (isFileIncluded.test(clone.getUniformPath())) {
					clonesInInternalFile.add(clone);
				}
			}

			// Classes found only inside the external file or only among excluded project files are
			// dropped.
			if (clonesInExternalFile.isEmpty() || clonesInInternalFile.isEmpty()) {
				// this is not external clone
				return;
			}
			// Counting continues past the limit so the final status can show the true total; ids
			// start at 0 and only the first 1000 classes are stored.
			int id = numberOfClones++;
			if (numberOfClones > MAX_CLONE_CLASSES) {
				return;
			}

			List<ExternalXClone> internalClones = CollectionUtils.map(clonesInInternalFile,
					c -> new ExternalXClone(c.getUniformPath(), c.getLocation().getRawStartLine(), c.getLocation().getRawEndLine()));
			List<ExternalXClone> externalClones = CollectionUtils.map(clonesInExternalFile,
					c -> new ExternalXClone(externalFilePath, c.getLocation().getRawStartLine(), c.getLocation().getRawEndLine()));
			ExternalXCloneClass externalCloneClass = new ExternalXCloneClass(id, cloneClass.getNormalizedLength(),
					internalClones, externalClones);
			externalXCloneIndex.addCloneClass(externalCloneClass);
		}
	}

	/**
	 * {@link ISolmeRioProcessorInfo} which delegates to this trigger as much as possible. Used when calling
	 * {@link CloneChunkIndexInverter#init(ISolmeRioProcessorInfo)}.
	 *
	 * Functions not associated with the trigger will throw an {@link UnsupportedOperationException}.
	 */
	private class DelegatingSolmeRioProcessorInfo implements ISolmeRioProcessorInfo {

		@Override
		public void registerShutdownHook(IShutdownHook shutdownHook, boolean processesLog) {
			throw new UnsupportedOperationException();
		}

		@Override
		public CanonicalFile getTempFile(String prefix, String suffix) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IProfilingMonitor getProfilingMonitor() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getName() {
			return ExternalXCloneTrigger.class.getSimpleName();
		}

		@Override
		public ISolmeRioLogger getLogger() {
			return ExternalXCloneTrigger.this.getLogger();
		}

		@Override
		public void setRescheduleRequested() {
			throw new UnsupportedOperationException();
		}
	}
}

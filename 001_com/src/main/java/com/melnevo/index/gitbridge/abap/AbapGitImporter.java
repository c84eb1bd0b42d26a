package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitImporter;

import eu.cqse.check.framework.util.abap.AbapCheckUtils;
import eu.cqse.solmerio.engine.testgap.scope.structure.abap.EBwDtpFields;
import eu.cqse.solmerio.engine.testgap.scope.structure.abap.EBwQueryFields;
import eu.cqse.solmerio.engine.testgap.scope.structure.abap.EBwTransformationFields;
import eu.cqse.solmerio.engine.testgap.scope.traces.abap.AbapTraceUtils;
import eu.cqse.solmerio.engine.testgap.melnevo.abap.AbapTableDumpXmlHandler;
import eu.cqse.solmerio.engine.testgap.melnevo.abap.BwPathTransformation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Imports things found in the .zip file into a git repository to which the given
 * directory location is a worktree.
 */
public class AbapGitImporter implements AutoCloseable {

	private static final String BW_QUERIES_XML = "bw_queries.xml";
	private static final String BW_DTPS_XML = "bw_dtps.xml";
	private static final String BW_TRANSFORMATIONS_XML = "bw_transformations.xml";
	private static final String SCOV_COLLECTION_XML = "scov_collection.xml";

	private static final String COMMIT_MESSAGE_DELETIONS_MOVES = "Deletions/moves";
	private static final String COMMIT_MESSAGE_COVERAGE = "Coverage";
	private static final String COMMIT_MESSAGE_INITIAL_IMPORT = "Start of incremental analysis of ABAP code";
	private static final String COMMIT_MESSAGE_SYNCHRONIZATION = "Sychronization after full ABAP export";

	/** The regex pattern for export finished dates. */
	private static final Pattern EXPORT_FINISHED_DATE_PATTERN = Pattern
			.compile(".*Export finished: (\\d\\d/\\d\\d/\\d\\d\\d\\d \\d\\d:\\d\\d:\\d\\d).*");

	/** The regex pattern for procedure coverage filenames. */
	private static final Pattern COVERAGE_FILE_NAME_PATTERN = Pattern.compile("procedure_covs_([^/]*).xml");

	/**
	 * Partition name used for coverage files whose file name contains no
	 * partition name.
	 */
	private static final String COVERAGE_DEFAULT_PARTITION = "default";

	private static final String COVERAGE_FOLDER_NAME = "coverage";
	private static final String COVERAGE_EXTENSION = "scov";
	/**
	 * The separator in coverage files between procedure IDs and hitcounts.
	 */
	public static final String COVERAGE_FILE_COUNT_SEPARATOR = "->";
	public static final String COVERAGE_FILE_OPTION_PREFIX = "#";
	public static final String COVERAGE_FILE_ALL_DELTA_OPTION = COVERAGE_FILE_OPTION_PREFIX + "all-delta=";

	private static final String CODE_INSPECTOR_VARIANT_PREFIX = "INFO : Code Inspector variant:";
	private static final String MELNEVO_CONNECTOR_VERSION_PREFIX = "INFO : Melnevo Connec";

	/** The regex pattern for exporter log lines. */
	private static final Pattern EXPORTER_LOG_PATTERN = Pattern.compile("^(INFO|WARN|ERROR) : (.*)$");

	/**
	 * The regex pattern for third party paths search to the file.
	 * <p>
	 * group(1): type of third party paths
	 * </p>
	 * <p>
	 * group(2): additional expression for more files of the same type in one export
	 * </p>
	 */
	private static final Pattern OBJECT_PATHS_FILENAME_PATTERN = Pattern.compile("all_object_paths_([^/_]*)(_\\d+)?.xml");

	private static final Logger LOGGER = LogManager.getLogger();

	/** Generic user name used for entries not originating from a SAP system. */
	private static final String GENERIC_USER_NAME = "ABAP Importer";

	/** Domain transported to Git for automatically generated e-mails. */
	private final String emailDomain;

	private final ZipToGitImporter zipImporter;

	private ZipFile zipFile;

	private AbapWorkTreeManager workTreeManager;

	private ExportMetaData exportMetaData;

	/** Defines whether the zip file contains ABAP repository elements at all */
	private boolean zipContainsSources;

	private ObjectMetaData objectMetaData;

	private final int maxCommitGapSeconds;

	private final boolean isAllDelta;

	private CodeInspectorGitImporter codeInspectorImporter;

	/**
	 * Constructor.
	 */
	public AbapGitImporter(CanonicalFile gitRepositoryLocation, String emailDomain,
						   int maxCommitGapSeconds, boolean isAllDelta) throws GitBridgeException {
		zipImporter = new ZipToGitImporter(gitRepositoryLocation);
		this.emailDomain = emailDomain;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		this.isAllDelta = isAllDelta;
	}

	/**
	 * Performs the import for the changes in the given zip file.
	 */
	public UpdateResult updateRepository(CanonicalFile file) throws GitBridgeException {
		try (ZipFile zip = new ZipFile(file, AbapUtils.ABAP_ZIP_ENCODING)) {
			LOGGER.info("processing file " + file);
			zipFile = zip;

			List<String> exporterLogMessages = StringUtils
					.splitLinesAsList(AbapGitImporterUtils.readTextContent(zipFile, "export_log.txt"));
			copyExportLogToWorkerLog(exporterLogMessages);

			prepareToImport(file);
			logConnectorVersionIfPresent(exporterLogMessages);
			logCodeInspectorVariantIfPresent(exporterLogMessages);

			UpdateResult result;
			if (zipImporter.isInitialRepository()) {
				result = performInitialImport(exporterLogMessages);
			} else if (exportMetaData.isFullExport())  {
				result = performSynchronisationCommit(exporterLogMessages);
			} else {
				result = performIncrementalCommits();
			}

			// The work tree must be clean after all commits; leftover changes from this zip are
			// reported here.
			zipImporter.checkCleanWorkTree(file.getName());

			if (result.isAnyCommitPerformed()) {
				LOGGER.info(file + " successfully committed to " + zipImporter.getWorkTree().getAbsolutePath());
			}
			return result;
		} catch (GitBridgeException e) {
			// Any git bridge failure resets the repository to HEAD, so a partly applied zip never
			// stays in the work tree.
			zipImporter.resetGit();
			throw new GitBridgeException("Error during update of repository when importing " + file + ". Repository reset.", e);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read zip file " + file, e);
		}
	}

	private void logConnectorVersionIfPresent(List<String> exporterLogMessages) {
		logFirstExporterLogMessageWithPrefixIfPresent(MELNEVO_CONNECTOR_VERSION_PREFIX, exporterLogMessages);
	}

	private void logCodeInspectorVariantIfPresent(List<String> exporterLogMessages) {
		logFirstExporterLogMessageWithPrefixIfPresent(CODE_INSPECTOR_VARIANT_PREFIX, exporterLogMessages);
	}

	private void logFirstExporterLogMessageWithPrefixIfPresent(String logMessagePrefix, List<String> exporterLogMessages) {
		for (String message : exporterLogMessages) {
			if (message.startsWith(logMessagePrefix)) {
				// The matched prefix already contains " : ", so the split always yields two parts
				// and index 1 is the message after the log level.
				String messageWithoutLogLevelPrefix = message.split(" : ", 2)[1];
				LOGGER.info(messageWithoutLogLevelPrefix);
				break;
			}
		}
	}

	/** Parses the export metadata and loads necessary files from the zip file. */
	private void prepareToImport(CanonicalFile file) throws GitBridgeException {
		// These members are rebuilt for each zip, so one importer instance can process several
		// zips one after another.
		workTreeManager = new AbapWorkTreeManager(zipImporter);
		exportMetaData = new ExportMetaData(zipFile, file);
		zipContainsSources = AbapGitImporterUtils.isZipFileContainingAbapSources(zipFile);
		
		// For the first import EPOCH is used as the last commit time, since there is no commit to
		// read it from.
		Instant lastCommitTime = Instant.EPOCH;
		if (!zipImporter.isInitialRepository()) {
			lastCommitTime = zipImporter.getLastCommitTime();
		} 
		
		if (zipContainsSources) {
			String objectMetaDataXml = AbapGitImporterUtils.readXmlContent(zipFile, "object_meta_data.xml");
			objectMetaData = new ObjectMetaData(objectMetaDataXml, GENERIC_USER_NAME, exportMetaData.getToTime(),
					lastCommitTime, exportMetaData.getTimeZone(), maxCommitGapSeconds);
		}
		zipImporter.setPathTransformation(createBwPathTransformation());
		// The current HEAD is the reset target, so a failed import rolls back to the state before
		// this zip.
		zipImporter.useHeadAsResetRevision();
		
		codeInspectorImporter = new CodeInspectorGitImporter(zipImporter, zipFile);
	}

	/** Adds changed files and coverage data to the repository and commits it. */
	private UpdateResult commitFilesAndCoverage(String message, List<String> exporterLogMessages) throws GitBridgeException {
		Instant commitTime = readExportFinishedTime(exporterLogMessages);

		boolean codeCommitPerformed = commit(GENERIC_USER_NAME, commitTime, message);

		boolean containsCoverage = containsCoverage();
		// The && short-circuit means coverage is only written and committed when the zip has
		// matching coverage entries.
		boolean coverageCommitPerformed = containsCoverage && commitCoverageData(commitTime);
		boolean isCoverageOutdated = containsCoverage && isCoverageOutdatedOrMissing(commitTime);
		boolean thirdPartyPathsUpdated = exportMetaData.containsObjectPaths() && commitObjectPathsUpdate(commitTime);

		// A timed result is returned only if some commit happened; otherwise only the
		// coverage-outdated flag is reported.
		if (codeCommitPerformed || coverageCommitPerformed || thirdPartyPathsUpdated) {
			return UpdateResult.create(isCoverageOutdated, commitTime);
		}
		return UpdateResult.create(isCoverageOutdated);
	}

	/**
	 * Copies the {@code exporterLogMessages} to the worker log
	 */
	private void copyExportLogToWorkerLog(List<String> exporterLogMessages) {
		/*
		 * We aggregate multiple, consecutive messages with the same log level to
		 * single messages.
		 */
		String lastSeverity = null;
		StringBuilder collectedMessages = new StringBuilder();
		 
		for (String logMessage : exporterLogMessages) {
			Matcher m = EXPORTER_LOG_PATTERN.matcher(logMessage);
			if (m.matches()) {
				String currentSeverity = m.group(1);
				String currentMessage = m.group(2);

				// A change of severity flushes the collected block, so consecutive lines of the
				// same level are logged as one message. The first flush sends an empty text and is
				// skipped.
				if (!currentSeverity.equals(lastSeverity)) {
					logAbapExportMessage(lastSeverity, collectedMessages.toString());

					lastSeverity = currentSeverity;
					collectedMessages = new StringBuilder();
				}
				
				// Each line is prefixed with a newline, so the logged block starts on its own line
				// after the header text.
				collectedMessages.append("\n").append(currentMessage);
			}
		}
		logAbapExportMessage(lastSeverity, collectedMessages.toString());
	}

	/** Logs the given exporter log message with the given severity, if it is not null or empty.*/
	private void logAbapExportMessage(String severity, String exporterMessage) {
		// This early return also guards the switch below, which would throw on a null severity;
		// severity is null only while the text is still empty.
		if (StringUtils.isEmpty(exporterMessage)) {
			return;
		}

		String message = " occured during ABAP export in SAP system" + exporterMessage;
		switch (severity) {
		case "ERROR":
			LOGGER.error("Error " + message);
			break;
		case "WARN":
			LOGGER.warn("Warning " + message);
			break;
		// INFO messages are dropped here; only connector version and inspector variant are logged
		// from INFO lines.
		default:
			// otherwise don't log message
			break;
		}
	}

	/**
	 * Adds the data in the given zip file into the git repository as individual
	 * commits based on the meta data.
	 * 
	 * @return the result of the update.
	 */
	private UpdateResult performIncrementalCommits() throws GitBridgeException {
		SortedSet<CommitCluster> commitClusters;
		if (zipContainsSources) {
			commitClusters = objectMetaData.buildCommitClusters();
		} else {
			commitClusters = Collections.emptySortedSet();
		}

		// commit deletions and moves before all else
		boolean codeCommitPerformed = updateDeletionsAndMoves(getFirstOrLastCommitTime(commitClusters, true));
		// Extraction must follow the deletions and moves, because it writes the new element
		// versions into the already moved and cleaned work tree.
		extractZip();
		boolean clusteredCodeCommitPerformed = addAndCommitByCommitClusters(commitClusters);

		Instant commitTime = getFirstOrLastCommitTime(commitClusters, false);

		boolean containsCoverage = containsCoverage();
		boolean coverageCommitPerformed = containsCoverage && commitCoverageData(commitTime);
		boolean isCoverageOutdated = containsCoverage && isCoverageOutdatedOrMissing(commitTime);

		if (codeCommitPerformed || clusteredCodeCommitPerformed || coverageCommitPerformed) {
			return UpdateResult.create(isCoverageOutdated, commitTime);
		}
		return UpdateResult.create(isCoverageOutdated);
	}

	/**
	 * Synchronizes the contained file versions of the last commit with the ABAP system by
	 * adding all ABAP objects of the full export that were not changed in git since the export.
	 */
	private UpdateResult performSynchronisationCommit(List<String> exporterLogMessages) throws GitBridgeException {
		if (!zipContainsSources) {
			LOGGER.error("Full synchronisation commit should be performed, but no ABAP source files in " + zipFile + ". Aborting synchronisation.");
			return UpdateResult.NOTHING_UPDATED;
		}

		LOGGER.info("Synchronize repository with full export.");
		Set<String> changedFilesSince = zipImporter.getChangedFilesSince(exportMetaData.getToTime());

		/* Delete coverage and third-party paths. */
		zipImporter.deleteWorkTreeContent(Arrays.asList(COVERAGE_FOLDER_NAME, "objectPaths/"));

		// The work tree map is rebuilt from scratch, so the full export's paths replace any old
		// element-to-path mapping.
		workTreeManager.reset();
		List<String> elementPaths = extractZip();

		// Files changed in git after the export's end time are restored to HEAD, so the older full
		// export does not overwrite newer incremental changes.
		zipImporter.replaceWithHead(new ArrayList<>(changedFilesSince)); 

		// Do not add files that were changed in git since the export
		elementPaths.removeAll(changedFilesSince);

		add(elementPaths);
		zipImporter.update();
		return commitFilesAndCoverage(COMMIT_MESSAGE_SYNCHRONIZATION, exporterLogMessages);
	}

	/**
	 * Takes time from the export meta data. If that is not available, takes the last log line as other possible source
	 */
	private Instant readExportFinishedTime(List<String> exporterLogMessages) {
		if (exportMetaData.getExportFinishedTime() != null)  {
			return exportMetaData.getExportFinishedTime();
		} else {
			String lastLogLine = exporterLogMessages.get(exporterLogMessages.size() - 1);
			Matcher m = EXPORT_FINISHED_DATE_PATTERN.matcher(lastLogLine);
			if (m.matches()) {
				return AbapGitImporterUtils.buildExportLogDate(m.group(1), exportMetaData.getTimeZone()).toInstant();
			} else {
				LOGGER.warn("Unable to retrive finish time for export, using export date to instead.");
				return exportMetaData.getToTime();
			}
		}
	}

	private void add(List<String> elementPaths) throws GitBridgeException {
		zipImporter.add(elementPaths);
		codeInspectorImporter.updateCodeInspectorResultsFiles(elementPaths);
	}

	/** Creates the initial git repository from the content of the zip file. */
	private UpdateResult performInitialImport(List<String> exporterLogMessages) throws GitBridgeException {
		if (!exportMetaData.isFullExport()) {
			LOGGER.warn("Initial commit to Git repository does not seem to be a full export.");
		}

		LOGGER.info("Created new git repository at " + zipImporter.getWorkTree().getAbsolutePath());
		List<String> elementPaths = extractZip();
		add(elementPaths);
		return commitFilesAndCoverage(COMMIT_MESSAGE_INITIAL_IMPORT, exporterLogMessages);
	}

	/**
	 * Extracts the zip file to the working tree, returns the paths of the extracted
	 * files relative to the working tree directory.
	 */
	private List<String> extractZip() throws GitBridgeException {
		if (!zipContainsSources) {
			// nothing to extract
			return Collections.emptyList();
		}

		List<String> elementPaths = workTreeManager.extractZipAndUpdateWorkTreeMap(zipFile);
		for (String path : elementPaths) {
			modifyRfcEnablementMetaData(path);
		}
		return elementPaths;
	}

	/**
	 * Adds or removes the "melnevo-meta[rfc-enabled]" comment in the files' source code depending on whether the
	 * corresponding object is RFC enabled.
	 */
	private void modifyRfcEnablementMetaData(String elementPath) {
		UniqueAbapElementName element = AbapUtils.createElementNameFromPath(elementPath);

		boolean isRfcEnabled = false;
		try {
			isRfcEnabled = objectMetaData.isRfcEnabled(element);
		} catch (GitBridgeException e) {
			LOGGER.error("No RFC enablement flag found for " + elementPath, e);
		}

		try {
			String content = zipImporter.readContent(elementPath, AbapUtils.ABAP_ENCODING);
			List<String> contentLines = StringUtils.splitLinesAsList(content);
			boolean hasMetaComment = AbapCheckUtils.hasMetaCommentForRfcEnablement(contentLines);

			// Nothing is rewritten when the flag and the comment already agree, so unchanged files
			// are not touched in git.
			if (isRfcEnabled == hasMetaComment) {
				return;
			}

			if (isRfcEnabled) {
				// append comment as last line
				contentLines.add("*#$#* melnevo-meta[rfc-enabled] *#$#*");
			} else {
				// remove previously appended comment
				contentLines.remove(contentLines.size() - 1);
			}
			// Lines are joined with CRLF, so the rewritten file keeps the line ending used when
			// the comment is appended.
			zipImporter.replaceContent(elementPath, StringUtils.concat(contentLines, "\r\n"), AbapUtils.ABAP_ENCODING);
		} catch (GitBridgeException e) {
			LOGGER.error("Unable to add meta data for RFC enablement to source code of " + elementPath, e);
		}
	}

	/**
	 * Creates a path transformation based on the XML record dump files of
	 * transformations, dtps and queries. Missing files do not produce errors.
	 */
	private BwPathTransformation createBwPathTransformation() throws GitBridgeException {
		List<Map<EBwTransformationFields, String>> transformationRecords = parseTableDumpXml(BW_TRANSFORMATIONS_XML,
				EBwTransformationFields.class, EBwTransformationFields.RSTRAN.name());

		List<Map<EBwDtpFields, String>> dtpRecords = parseTableDumpXml(BW_DTPS_XML, EBwDtpFields.class,
				EBwDtpFields.RSBKDTP.name());

		List<Map<EBwQueryFields, String>> queryRecords = parseTableDumpXml(BW_QUERIES_XML, EBwQueryFields.class,
				EBwQueryFields.RSRREPDIR.name());

		return new BwPathTransformation(transformationRecords, dtpRecords, queryRecords);
	}

	/**
	 * Reads the given XML file and parses it into its individual records.
	 */
	private <E extends Enum<E>> List<Map<E, String>> parseTableDumpXml(String xmlFileName, Class<E> enumClass,
			String recordTag) throws GitBridgeException {
		// A missing dump file yields an empty record list, so BW path transformation still works
		// without BW data.
		if (zipFile.getEntry(xmlFileName) == null) {
			return CollectionUtils.emptyList();
		}

		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(enumClass, recordTag);
		String content = AbapGitImporterUtils.readXmlContent(zipFile, xmlFileName);
		try {
			XMLUtils.parseSAX(content, handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Unable to parse " + xmlFileName, e);
		}
		return handler.getRecords();
	}

	/**
	 * Returns the time the first or last cluster will be committed. If the cluster
	 * set is empty, returns the time of the export, or just after the last commit
	 * if that is later.
	 */
	private Instant getFirstOrLastCommitTime(SortedSet<CommitCluster> commitClusters, boolean first) throws GitBridgeException {
		if (commitClusters.isEmpty()) {
			// When the last commit is newer than the export end, 1 ms is added so the new commit
			// never sorts before the existing head, e.g. head 10:00:00.000 gives 10:00:00.001.
			if (zipImporter.getLastCommitTime().isAfter(exportMetaData.getToTime())) {
				return zipImporter.getLastCommitTime().plusMillis(1);
			} else {
				return exportMetaData.getToTime();
			}
		}
		if (first) {
			return commitClusters.first().getCommitTime();
		} else {
			return commitClusters.last().getCommitTime();
		}
	}

	/**
	 * Makes commits iteratively based on the given commit clusters.
	 * 
	 * @return <code>true</code> if at least one commit was performed,
	 *         <code>false</code> otherwise.
	 */
	private boolean addAndCommitByCommitClusters(SortedSet<CommitCluster> commitClusters) throws GitBridgeException {
		boolean commitPerformed = false;

		for (CommitCluster commit : commitClusters) {
			List<String> paths = workTreeManager.getWorkTreePaths(commit.getElements());
			add(paths);
			commitPerformed |= commit(commit.getCommitInfo().getUserName(), commit.getCommitTime(),
					commit.getCommitInfo().getCommitMessage());
		}

		return commitPerformed;
	}

	/**
	 * Removes and moves files present in the Git repository based
	 * on the zip file's deleted and moved xml files.
	 * 
	 * @param commitBefore the time of the first commit of the zip; deletions/moves are committed just before it
	 * @return <code>true</code> if at least one file was deleted or moved,
	 *         <code>false</code> otherwise.
	 */
	private boolean updateDeletionsAndMoves(Instant commitBefore) throws GitBridgeException {
		boolean filesRemoved = removeDeletedObjects();
		boolean packagesMoved = movePackagePaths();
		boolean elementsMoved = moveElements();

		if (filesRemoved || elementsMoved || packagesMoved) {
			// The commit time is 1 ms before commitBefore, so it orders strictly ahead of the
			// first cluster commit at that time.
			return commit(GENERIC_USER_NAME, commitBefore.minusMillis(1), COMMIT_MESSAGE_DELETIONS_MOVES);
		}
		return false;
	}

	/**
	 * Checks whether the zip file contains coverage data.
	 * 
	 * @return <code>true</code> if the zip file contains coverage data,
	 *         <code>false</code> otherwise.
	 */
	private boolean containsCoverage() {
		return Collections.list(zipFile.getEntries()).stream().map(ZipArchiveEntry::getName)
				.anyMatch(name -> COVERAGE_FILE_NAME_PATTERN.matcher(name).matches());
	}

	/**
	 * Checks whether the zip file contains SCOV coverage meta data.
	 * 
	 * @return <code>true</code> if the zip file contains coverage meta data,
	 *         <code>false</code> otherwise.
	 */
	private boolean containsCoverageMetaData() {
		return zipFile.getEntry(SCOV_COLLECTION_XML) != null;
	}

	/**
	 * Adds the third-party paths files from the zip to the git. 
	 * Removes the existing files first. 
	 * The zip file can contain partial (see {@link #OBJECT_PATHS_FILENAME_PATTERN}) updates to the existing paths files.
	 * These updates are merged here.
	 *
	 * @param commitTime the date to be used for the commit
	 * @return <code>true</code> if git wast changed; false otherwise.
	 */
	private boolean commitObjectPathsUpdate(Instant commitTime) throws GitBridgeException {

		ListMap<String, String> objectPathFileEntryNames = new ListMap<String, String>();

		Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
		while (zipFileEntries.hasMoreElements()) { // sort into groups by type of object paths
			String zipEntryName = zipFileEntries.nextElement().getName();
			Matcher matcher = OBJECT_PATHS_FILENAME_PATTERN.matcher(zipEntryName);
			if (matcher.matches()) {
				objectPathFileEntryNames.add(matcher.group(1), zipEntryName);
			}
		}

		/*
		 * Cleanup: delete existing object paths files
		 */
		File targetDir = new File(zipImporter.getWorkTree(), "objectPaths/");
		// All old .objectpaths files are deleted before writing, so types absent from this zip
		// drop out of the repository.
		if (targetDir.exists()) {
			List<String> existingFiles = CollectionUtils.map(
					targetDir.listFiles(file -> file.getName().endsWith(".objectpaths")), 
					file -> "objectPaths/" + file.getName());
			zipImporter.delete(existingFiles, true);
		}

		// merge all partial update files for the same type
		for (String objectTypeName : objectPathFileEntryNames.getKeys()) {
			String targetFilename = 
					concatAndPrepareThirdPartyPathFiles(objectPathFileEntryNames.getCollection(objectTypeName),
														"objectPaths/" + objectTypeName 
														+ ".objectpaths");
			zipImporter.add(Collections.singletonList(targetFilename));
		}
		
		return commit(GENERIC_USER_NAME, commitTime, "Third-party object paths");
	}
	
	/** 
	 * Reads and merges the contents of all files of the same type and writes the merged
	 * content to the target path.
	 *  
	 * @param filenames the name of the files to merge.
	 * @param targetFilename the name of the target path.
	 * @return the target filename of the third-party paths.
	 */
	private String concatAndPrepareThirdPartyPathFiles(List<String> filenames, String targetFilename)
			throws GitBridgeException {
		File targetFile = new File(zipImporter.getWorkTree(), targetFilename);
		try {
			FileSystemUtils.ensureParentDirectoryExists(targetFile);

			try (PrintWriter writer = new PrintWriter(targetFile, StandardCharsets.UTF_8.name())) {
				writer.print("Melnevo object name to path format v1.\n");
				writer.print("OBJTYPE;OBJNAME;PATH\n");
				
				for (String filename : filenames) {
					ThirdPartyPathsReader.readFromZipAndWriteCsv(filename, zipFile, writer);
					// Flushing after each partial file keeps the merged output ordered per source
					// file.
					writer.flush();
				}
			}
		} catch (IOException e) {
			// A partly written target file is removed on failure so a broken file is not left in
			// the work tree.
			targetFile.delete();
			throw new GitBridgeException("Failed to write file " + targetFile, e);
		}
		return targetFilename;
		
	}

	/**
	 * Writes the coverage data in the given zip file to
	 * {@value #COVERAGE_FOLDER_NAME} and adds it to the repository.
	 * 
	 * @return <code>true</code> if at least one commit was performed,
	 *         <code>false</code> otherwise.
	 */
	private boolean commitCoverageData(Instant commitTime) throws GitBridgeException {
		List<String> coverageEntryNames = new ArrayList<>();
		Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
		while (zipFileEntries.hasMoreElements()) {
			String zipEntryName = zipFileEntries.nextElement().getName();
			if (COVERAGE_FILE_NAME_PATTERN.matcher(zipEntryName).matches()) {
				coverageEntryNames.add(zipEntryName);
			}
		}
		List<String> pathsToAdd = prepareCoverageFiles(coverageEntryNames);
		zipImporter.add(pathsToAdd);
		return commit(GENERIC_USER_NAME, commitTime, COMMIT_MESSAGE_COVERAGE);
	}

	/**
	 * Writes the procedure coverage lines to one file per coverage partition.
	 * 
	 * @return a list of paths to add to the Git repository.
	 */
	private List<String> prepareCoverageFiles(List<String> coverageEntryNames) throws GitBridgeException {
		List<String> pathsToAdd = new ArrayList<>();
		for (String coverageEntryName : coverageEntryNames) {
			// A coverage entry with an empty partition group, such as procedure_covs_.xml, is
			// written to coverage/default.scov.
			String partitionName = getPartitionName(coverageEntryName);
			String coverageContent = AbapGitImporterUtils.readXmlContent(zipFile, coverageEntryName);

			String path = COVERAGE_FOLDER_NAME + "/" + partitionName + "." + COVERAGE_EXTENSION;
			File targetFile = new File(zipImporter.getWorkTree(), path);
			try {
				FileSystemUtils.ensureParentDirectoryExists(targetFile);

				try (PrintWriter writer = new PrintWriter(targetFile)) {
					// The first line records the all-delta option, followed by one
					// "methodKey->count" line per method sorted by method key, so the file content
					// is stable across imports.
					writer.println(COVERAGE_FILE_ALL_DELTA_OPTION + isAllDelta);
					AbapTraceUtils.readExecutionCounts(coverageContent).entrySet().stream()
							.sorted(Comparator.comparing(entry -> entry.getKey().getMethodKey()))
							.forEach(entry -> writer.println(entry.getKey().getMethodKey() + COVERAGE_FILE_COUNT_SEPARATOR + entry.getValue()));

					pathsToAdd.add(path);
				}
			} catch (IOException e) {
				targetFile.delete();
				throw new GitBridgeException("Failed to write file " + targetFile, e);
			} catch (SolmeRioException e) {
				targetFile.delete();
				throw new GitBridgeException("Failed to parse file " + coverageEntryName, e);
			}
		}
		return pathsToAdd;
	}

	private static String getPartitionName(String coverageEntryName) {
		Matcher matcher = COVERAGE_FILE_NAME_PATTERN.matcher(coverageEntryName);
		CCSMAssert.isTrue(matcher.matches(), "Filtered for matching entries before!");
		return StringUtils.defaultIfNullOrEmpty(matcher.group(1), COVERAGE_DEFAULT_PARTITION);
	}

	/**
	 * Checks whether the coverage data is outdated or missing. The coverage is considered outdated if the last SCOV
	 * collection was more than one hour before the given commit time.
	 */
	private boolean isCoverageOutdatedOrMissing(Instant commitTime) throws GitBridgeException {
		if (!containsCoverageMetaData()) {
			LOGGER.warn("No file with coverage metadata was found, therefore it cannot be checked whether the coverage is outdated.");
			// Without scov_collection.xml the coverage is reported as current, since its age
			// cannot be checked.
			return false;
		}

		ZoneOffset timeZone = exportMetaData.getTimeZone();
		String scovCollectionMetadata = AbapGitImporterUtils.readXmlContent(zipFile, SCOV_COLLECTION_XML);
		ScovCollectionReader reader = new ScovCollectionReader(scovCollectionMetadata, timeZone);

		Optional<Instant> newestCollectionDate = getLatest(reader.getCollectionDates().stream());
		// Missing collection dates count as outdated, as does a newest collection more than one
		// hour before the commit time, e.g. 08:59 against a commit at 10:00.
		if (!newestCollectionDate.isPresent() || newestCollectionDate.get().plus(Duration.ofHours(1)).isBefore(commitTime)) {
			LOGGER.warn("Last SCOV collection happened more than one hour ago, SCOV likely became inactive.");
			return true;
		}
		return false;
	}

	private static Optional<Instant> getLatest(Stream<Instant> instants) {
		// Sorting and keeping the last element yields the newest instant, or empty for no dates.
		return instants.sorted().reduce((older, newer) -> newer);
	}

	/** Commits the repository. */
	private boolean commit(String userName, Instant commitTime, String comment) throws GitBridgeException {
		String zipFileName = StringUtils.getLastPart(zipFile.getName(), File.separatorChar);

		// For example, "Coverage" from system X with export.zip gives a second line "(import from
		// X by export.zip)."; without a system id the "import from" part is left out.
		String message = comment + StringUtils.LINE_SEPARATOR + "("
				+ exportMetaData.getSapSystemId().map(s -> "import from " + s + " ").orElse("")
				+ "by " + zipFileName + ").";
		return zipImporter.commit(userName, ZipToGitImporterUtils.buildEmail(userName, emailDomain, "_"), commitTime, message, false);
	}

	/**
	 * Removes an element with its respective content from the work tree.
	 * Regular objects are identified by their given name, whereas for function
	 * groups all includes are deleted.
	 * Class/interface elements also lead to the deletion of their child elements.
	 * Function includes get deleted if their super FUGR is deleted.
	 * 
	 * @param element the unique element name of the object to delete.
	 */
	private boolean removeObjectFromWorkTree(UniqueAbapElementName element) throws GitBridgeException {
		List<UniqueAbapElementName> elementsToDelete = new ArrayList<>();

		Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);
		// A function group is deleted through all its includes found in the work tree instead of
		// by its own name.
		if (!functionGroupIncludesForElement.isEmpty()) {
			elementsToDelete.addAll(functionGroupIncludesForElement);
		} else {
			elementsToDelete.add(element);
		}

		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			elementsToDelete.addAll(getClassChildElements(element));
		}

		return workTreeManager.removeElementsFromWorkTree(elementsToDelete);
	}

	/**
	 * Collects all include elements from the work tree if the given element is a
	 * function group. Returns an empty set otherwise.
	 */
	private Set<UniqueAbapElementName> getIncludesForFunctionGroup(UniqueAbapElementName functionGroup)
			throws GitBridgeException {
		if (!isFunctionGroupName(functionGroup)) {
			return Collections.emptySet();
		}

		String functionGroupName = functionGroup.getObjectName();
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			if (element.getObjectType() != EAbapObjectType.FUGR) {
				return false;
			}
			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);
			return parsedPath.getFunctionGroup().equals(functionGroupName);
		});
	}

	/** Checks if the given element is a function group. */
	private static boolean isFunctionGroupName(UniqueAbapElementName elementName) {
		if (elementName.getObjectType() != EAbapObjectType.FUGR) {
			return false;
		}
		String objectNameWithoutNamespace = StringUtils.getLastPart(elementName.getObjectName(), '/');
		// Names starting with L or SAPL after the namespace are treated as function group
		// includes, not groups, so they are deleted or moved one by one.
		if (objectNameWithoutNamespace.startsWith("L") || objectNameWithoutNamespace.startsWith("SAPL")) {
			// if the object starts with L or SAPL the given name is an FUGR include
			return false;
		}

		return true;
	}

	/**
	 * Deletes zip-file-specified and referenced files from the work tree.
	 */
	private boolean removeDeletedObjects() throws GitBridgeException {
		if (zipFile.getEntry("deleted.xml") == null) {
			return false;
		}

		String deletedXml = AbapGitImporterUtils.readXmlContent(zipFile, "deleted.xml");
		DeletedElementsReader reader = new DeletedElementsReader(deletedXml);
		List<UniqueAbapElementName> deletedObjects = reader.getDeletedObjects();

		boolean wereFilesDeleted = false;
		for (UniqueAbapElementName elementToDelete : deletedObjects) {
			wereFilesDeleted |= removeObjectFromWorkTree(elementToDelete);
		}

		return wereFilesDeleted;
	}

	/**
	 * Moves elements in the work tree based on the zip file's moved.xml. Moves all includes
	 * for function groups, as well as a class elements' includes simultaneously.
	 * 
	 * @return <code>true</code> if at least one move command was found, <code>false</code> otherwise.
	 */
	private boolean moveElements() throws GitBridgeException {
		if (zipFile.getEntry("moved.xml") == null) {
			return false;
		}

		String movedElementsXml = AbapGitImporterUtils.readXmlContent(zipFile, "moved.xml");
		MovedElementsReader reader = new MovedElementsReader(movedElementsXml);
		for (ElementMove move : reader.getMoves()) {
			UniqueAbapElementName element = move.getElement();
			Set<UniqueAbapElementName> functionGroupIncludesForElement = getIncludesForFunctionGroup(element);
			if (!functionGroupIncludesForElement.isEmpty()) {
				for (UniqueAbapElementName includeElement : functionGroupIncludesForElement) {
					workTreeManager.moveElement(move, includeElement);
				}
				// Includes of a function group are moved one by one, and the group itself is not
				// moved as a separate element.
				continue;
			}
			workTreeManager.moveElement(move, element);
			moveClassAdditions(move, element);
		}

		return reader.hasMoves();
	}

	/**
	 * Moves all additional files for a class element (e.g. includes).
	 */
	private void moveClassAdditions(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		if (element.getObjectType() == EAbapObjectType.CLAS || element.getObjectType() == EAbapObjectType.INTF) {
			for (UniqueAbapElementName classAddition : getClassChildElements(element)) {
				workTreeManager.moveElement(move, classAddition);
			}
		}
	}

	/**
	 * Moves folders in the work tree that were moved in the ABAP system, based on
	 * the zip file's changed_packages.xml. See also {@link #moveElements()}.
	 */
	private boolean movePackagePaths() throws GitBridgeException {
		if (zipFile.getEntry("changed_packages.xml") == null) {
			return false;
		}

		String changedPackagesPathsXml = AbapGitImporterUtils.readXmlContent(zipFile,
				"changed_packages.xml");
		ChangedPackagePathsReader reader = new ChangedPackagePathsReader(changedPackagesPathsXml);
		for (Pair<String, String> fromTo : reader.getFromToPathsList()) {
			String sourcePath = fromTo.getFirst();
			String destinationPath = fromTo.getSecond();
			// Pairs with an empty source or destination are skipped, so no move is done to or from
			// the work tree root.
			if (StringUtils.isEmpty(sourcePath) || StringUtils.isEmpty(destinationPath)) {
				continue;
			}
			workTreeManager.movePath(sourcePath, destinationPath);
		}

		return reader.hasChanges();
	}

	/** Collects all child elements for a class. */
	private Set<UniqueAbapElementName> getClassChildElements(UniqueAbapElementName classElement)
			throws GitBridgeException {
		return workTreeManager.getElementsFromWorkTree((element, path) -> {
			// The class itself is excluded, so only its child elements are returned and it is not
			// listed twice.
			if ((element.getObjectType() != EAbapObjectType.CLAS && element.getObjectType() != EAbapObjectType.INTF)
					|| element.equals(classElement)) {
				return false;
			}

			ParsedAbapElementPath parsedPath = AbapGitImporterUtils.buildParsedAbapElementPath(path);

			return parsedPath.getClassName().equals(classElement.getObjectName());
		});
	}

	@Override
	public void close() {
		FileSystemUtils.close(zipFile);
		zipImporter.close();
	}
}

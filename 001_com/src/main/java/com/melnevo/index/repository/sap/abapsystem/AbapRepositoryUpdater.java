package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.sap.SapSystemUpdateIndex;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;

/**
 * Abap Repository Updater which wraps all relevant updater logic
 * - Initialize the ABAP repository
 * - Persist temporary Zip files
 * - Create the ABAP repository and the Git repository
 * - Update the repository
 * - Update trigger files
 */
public class AbapRepositoryUpdater {

	/**
	 * Name of the subfolder within the working directory containing the continuously updated Git repositories.
	 */
	private static final String WORKING_DIR = "working";

	/**
	 * The name of the directory which contains the actual git repository.
	 */
	private static final String GIT_DIR = "git";

	/**
	 * Key of the shared credentials entry pointing at the ABAP repositories directory; it is
	 * created once, after the first repository is built.
	 */
	private static final String ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS = "ABAP Repositories";

	/**
	 * The name of the directory which contains zip backups, only if archiving is enabled.
	 */
	private static final String ARCHIVE_DIR = "archive";

	/** Zip file name pattern: abap_export_<exportHistoryID>_<timestamp>_<updateMode>.zip. */
	/* package */ static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	/**
	 * ID of configured SAP Configuration. Is assigned when the updater is created.
	 */
	private final String configurationId;

	private final ServerOptionIndex serverOptionIndex;

	/**
	 * Index which persists information regarding SAP system update. See
	 * {@link SapSystemUpdateIndex} for details.
	 */
	private final SapSystemUpdateIndex sapSystemUpdateIndex;

	/** Index for saved credentials which are used */
	private final ExternalCredentialsIndex externalCredentialsIndex;

	/** Whether processed Zip files are archived. */
	private final boolean isArchiveEnabled;

	/** All delta rfc export fetching */
	private final boolean isAllDelta;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Identifier of this SAP Configuration for exported Zip files. See {@link AbapRepositoryUtil}. */
	private final String exportHistoryId;
	
	/** The index layer to schedule the triggers for this configuration. */
	private final IndexLayer indexLayer;

	/** Constructor */
	public AbapRepositoryUpdater(String configurationId, boolean isArchiveEnabled, boolean isAllDelta,
								 ServerOptionIndex serverOptionIndex,
								 SchemaAwareStorageSystem globalStorageSystem, IndexLayer indexLayer)
			throws StorageException {
		this.configurationId = configurationId;
		this.serverOptionIndex = serverOptionIndex;
		this.isArchiveEnabled = isArchiveEnabled;
		this.isAllDelta = isAllDelta;
		this.externalCredentialsIndex = globalStorageSystem.openGlobalIndex(
				ExternalCredentialsIndex.class, null);
		this.exportHistoryId = AbapRepositoryUtil.getOrCreateRepositoryIdentifier(
				buildRepositoryLocation(""), configurationId);
		this.sapSystemUpdateIndex = globalStorageSystem.openGlobalIndex(SapSystemUpdateIndex.class, null);
		this.indexLayer = indexLayer;
	}

	/**
	 * Applies changes fetched in working directory, moves the processed zips to the archive if enabled and will trigger project updates where
	 * necessary.
	 * 
	 * @param updateMode
	 *            Determines whether unmodified exports are archived
	 * @return the most recent {@link UpdateResult}.
	 */
	public UpdateResult updateRepository(EUpdateMode updateMode)
			throws StorageException, GitBridgeException {
		// Stays NOTHING_UPDATED unless some zip produced a commit, which decides whether projects
		// are updated or the registered update is cancelled.
		UpdateResult lastResult = UpdateResult.NOTHING_UPDATED;
		String updateId = registerSapSystemUpdate();

		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		// Checked before the importer runs, because creating the importer may create the
		// directory.
		boolean isNewRepository = !repositoryLocation.exists();

		try (AbapGitImporter abapGitImporter = createImporter(repositoryLocation)) {
			CanonicalFile workingDir = buildRepositoryLocation(WORKING_DIR);
			FileSystemUtils.ensureDirectoryExists(workingDir);
			// Zips are applied in sorted order so exports are committed in the order they were
			// taken.
			List<CanonicalFile> unappliedZipFiles = AbapGitImporterUtils.getSortedExportZips(workingDir);
			for (CanonicalFile zipFile : unappliedZipFiles) {
				UpdateResult result = abapGitImporter.updateRepository(zipFile);
				// Each zip is archived or deleted right after it is applied, so a later failure
				// never applies it twice.
				archiveOrDeleteZipFile(zipFile, result.isAnyCommitPerformed(), updateMode.archiveUnmodifiedExports);
				// Only results with a commit replace the last result, so a trailing unmodified zip
				// does not hide an earlier commit.
				if (result.isAnyCommitPerformed()) {
					lastResult = result;
				}
			}
		} catch (JGitInternalException e) {
			// This occurs if JGit could not lock the Git repository. This can happen if two Melnevo instances update on
			// the same file system. This is bad configuration and thus we catch this exception here and (try) to log a
			// message which helps diagnosing the situation.
			if (e.getCause() instanceof LockFailedException) {
				LOGGER.warn("Can't perform update of ABAP sources for SAP system configuration " + configurationId
						+ " since the Git repository at " + repositoryLocation + " is currently locked. "
						+ "The most likely reason is a second active instance of Melnevo which is accessing the same "
						+ "Git repository location. You may consider to configure the SAP system connection only in one "
						+ "instance or use separate working directories in the two Melnevo instances.", e);
			} else {
				throw createIdentifiableException(
						"Unexpected internal JGit error when updating Git repository for ABAP sources.", e);
			}
		} catch (IOException e) {
			throw new GitBridgeException(e);
		} finally {
			// Runs even after an exception, so the registered update always ends as updating or
			// canceled rather than stuck as initiated.
			updateSapSystemProjects(updateId, lastResult, repositoryLocation);
		}

		if (isNewRepository && !isAbapAccountCredentialsExisting()) {
			generateAccountCredentials(repositoryLocation);
		}

		return lastResult;
	}

	/** Creates {@link AbapGitImporter}. Extracted for test usage. */
	@VisibleForTesting
	protected AbapGitImporter createImporter(CanonicalFile repositoryLocation) throws GitBridgeException {
		// Importer arguments: commit mail domain and the default maximum commit gap, passed as
		// they stand.
		return new AbapGitImporter(repositoryLocation, "nomail.com",
				AbapGitImporterUtils.DEFAULT_MAX_COMMIT_GAP_SECONDS, isAllDelta);
	}

	/**
	 * Saves the given Zip file byte[] to disk
	 */
	public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode updateMode) throws StorageException {
		CanonicalFile zipFile = null;
		// Each saved zip gets a fresh timestamp, so repeated saves in one configuration sort by
		// creation time.
		String fileName = AbapRepositoryUtil.createZipFileName(updateMode, exportHistoryId, LocalDateTime.now());
		try {
			zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			throw createIdentifiableException("Unable to write temporary Zip file " + fileName, e);
		}
	}

	/**
	 * Prepends configuration ID to given string
	 */
	private String prependConfigurationId(String message) {
		return configurationId + ": " + message;
	}

	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	/** Builds the complete repository location. Extracted for test usage. */
	@VisibleForTesting
	protected CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		return AbapRepositoryUtil.buildRepositoryLocation(configurationId, subPath, serverOptionIndex);
	}

	private void archiveOrDeleteZipFile(CanonicalFile zipFile, boolean modified, boolean archiveUnmodifiedExports)
			throws StorageException {
		if (shouldBeArchived(modified, archiveUnmodifiedExports)) {
			try {
				AbapGitImporterUtils.archiveAbapZip(zipFile, modified, buildRepositoryLocation(ARCHIVE_DIR));
			} catch (GitBridgeException e) {
				throw createIdentifiableException("Unable to archive processed file " + zipFile.getName(), e);
			}
		} else {
			try {
				FileSystemUtils.deleteFile(zipFile);
			} catch (IOException e) {
				throw createIdentifiableException("Unable to delete processed file " + zipFile.getName(), e);
			}
		}
	}

	/**
	 * With an empty working directory this does nothing.
	 */
	protected void archiveOldestZip() throws StorageException {
		try {
			Optional<CanonicalFile> oldestZip =
					AbapGitImporterUtils.getSortedExportZips(buildRepositoryLocation(WORKING_DIR)).stream()
							.findFirst();
			if (oldestZip.isPresent()) {
				archiveOrDeleteZipFile(oldestZip.get(), true, true);
			}
		} catch (IOException e) {
			throw new StorageException("Could not archive oldest zip from working directory", e);
		}
	}

	private boolean isAbapAccountCredentialsExisting() throws StorageException {
		return externalCredentialsIndex.getExternalCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS) != null;
	}

	private void generateAccountCredentials(CanonicalFile repositoryLocation) throws StorageException {
		// Two levels up from the git directory is the sap.abap.system directory holding all
		// configurations, e.g. <work>/sap.abap.system/<id>/git gives <work>/sap.abap.system.
		CanonicalFile sapAbapSytemDir = repositoryLocation.getParentFile().getParentFile();
		ExternalCredentials externalCredentials = new ExternalCredentials(ABAP_REPOSTIRY_ACCOUNT_CREDENTIALS,
				sapAbapSytemDir.toPath().toUri().toString());
		externalCredentialsIndex.setExternalCredentials(externalCredentials);
	}

	/**
	 * Archiving off means always delete; otherwise unmodified exports are archived only when the
	 * update mode asks for it.
	 */
	private boolean shouldBeArchived(boolean modified, boolean archiveUnmodifiedExports) {
		if (!isArchiveEnabled) {
			return false;
		}
		if (archiveUnmodifiedExports) {
			return true;
		}
		return modified;
	}

	public String getExportHistoryId() {
		return exportHistoryId;
	}

	/**
	 * Registers the update (if not present) of the SAP system and returns the associated update id.
	 *
	 * @return the current update id
	 */
	@VisibleForTesting
	protected String registerSapSystemUpdate() throws StorageException {
		// An update id already registered is reused, so an interrupted update keeps its id until
		// it is finished or cancelled.
		Optional<String> updateId = sapSystemUpdateIndex.getUpdateId(configurationId);
		if (updateId.isPresent()) {
			return updateId.get();
		} else {
			String newUpdateId = SapSystemUpdateIndex.generateUpdateId();
			sapSystemUpdateIndex.setStateToInitiated(configurationId, newUpdateId);
			return newUpdateId;
		}
	}

	/**
	 * Sets the sap system update state and, if repository was updated, extracts and schedules triggers which might be
	 * hit by the changed repository.
	 *
	 * @param updateId
	 * 		the update id which was generated at the start for this repository update
	 * @param lastResult
	 * 		the last update result of the abap repository update
	 * @param repositoryLocation
	 * 		the absolute path of the abap repository location which is updated
	 */
	@VisibleForTesting
	protected void updateSapSystemProjects(String updateId, UpdateResult lastResult, File repositoryLocation) throws StorageException {
		if (lastResult.isAnyCommitPerformed()) {
			// The commit time is present whenever a commit was performed, which this branch
			// requires.
			sapSystemUpdateIndex.setStateToUpdating(configurationId, updateId, lastResult.getCommitTime().get());
			String repositoryPath = UniformPathUtils.normalizeAllSeparators(repositoryLocation.getPath());
			// Triggers may reference the repository as a plain path or as a file URL with zero,
			// one or two slashes after the scheme, so all four forms are scheduled.
			RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryPath, indexLayer, null);
			RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:" + repositoryPath, indexLayer, null);
			RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file:/" + repositoryPath, indexLayer, null);
			RepositoryUpdateUtils.extractAndScheduleAffectedTriggers("file://" + repositoryPath, indexLayer, null);
		} else {
			sapSystemUpdateIndex.setStateToCanceled(configurationId, updateId);
		}
	}

	/** Cancels any registered Updates progress, so they do not block successive updates */
	public void cancelUpdates() throws StorageException {
		Optional<String> updateId = sapSystemUpdateIndex.getUpdateId(configurationId);
		if (updateId.isPresent()) {
			sapSystemUpdateIndex.setStateToCanceled(configurationId, updateId.get());
		}
	}

}

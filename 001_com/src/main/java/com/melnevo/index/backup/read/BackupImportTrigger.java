package com.melnevo.index.backup.read;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger that imports data from one or several backup sources into this instance.
 * <p>
 * As source, backup archives that can be located on the filesystem, in S3 and other remote backends are supported.
 */
public class BackupImportTrigger extends StatusReportingTriggerBase<BackupImportStatus, BackupImportStatusIndex> {

	/**
	 * The external credentials index, kept open for the duration of the entire import.
	 */
	private ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * The temporary file index, kept open for the duration of the entire import.
	 */
	private TemporaryFileIndex fileIndex;

	/**
	 * The import URIs whose data was imported without error in the current run.
	 */
	private final Set<String> importedUris = new HashSet<>();

	/** Constructor */
	public BackupImportTrigger() {
		super(BackupImportStatusIndex.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void performAction() throws StorageException {
		importedUris.clear();
		try {
			// Both indexes stay open for every URI, for the import and for deletion in the finally
			// block.
			externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
			fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);

			performImport();
		} finally {
			// This runs even after a failure, including one while opening the indexes, in which
			// case the indexes used for deletion may still be null.
			if (status.getBackupImportOptions().isDeleteAfterImport()) {
				deleteInputFiles();
			}
		}
	}

	/**
	 * Performs the actual import
	 */
	private void performImport() {
		BackupReadingParameters parameters = new BackupReadingParameters(status.getBackupImportOptions(), indexLayer,
				specificationLoader, this.tempDirectory, lockProvider);
		status.setStatusMessage("Running backup import...");
		for (String importUrl : status.getBackupImportOptions().getImportUris()) {
			// Each URI is handled independently; a failure marks the status but the loop continues
			// with the next source.
			try {
				IBackupTarget restore = BackupTargetFactory.getTargetForUri(importUrl, externalCredentialsIndex,
						fileIndex);
				try (InputStream inputStream = restore.getInputStream()) {
					BackupReader.importBackupData(inputStream, parameters, status);
				}
				importedUris.add(importUrl);
			} catch (Throwable t) {
				handleFatalImportError(importUrl, t);
			}
		}

		// Finish is called after all sources, and it keeps FAILURE if any source failed.
		this.status.finish();
	}

	/**
	 * Deletes the backup files of all import URIs that were imported successfully.
	 */
	private void deleteInputFiles() {
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			if (!importedUris.contains(importUri)) {
				continue;
			}
			try {
				BackupTargetFactory.getTargetForUri(importUri, externalCredentialsIndex, fileIndex)
						.deleteBackupFile();
			} catch (IOException | SolmeRioException e) {
				getLogger().error("Failed to delete " + importUri, e);
			}
		}
	}

	/**
	 * Handles a fatal error by finalizing the status as error message.
	 */
	private void handleFatalImportError(String importUrl, Throwable t) {
		String message = "Failed to import from URL " + importUrl + ": " + t.toString();
		status.error(message);
		getLogger().error(message, t);
		status.setStatus(EBackupStatus.FAILURE);
		for (BackupImportStatus.ImportProgress importProgress : status.getProjectProgress()) {
			// Only projects still in progress are marked as aborted; finished projects keep their
			// result.
			if (importProgress.getStatus() == EBackupStatus.IN_PROGRESS) {
				importProgress.setStatusMessage("Aborted due to fatal error");
				importProgress.setStatus(EBackupStatus.FAILURE);
			}
		}

		// In cloud mode a file: URI may point to a path that exists only on another node, so an
		// extra hint is added.
		if (importUrl.startsWith("file:") && EStartableComponent.isCloudMode()) {
			status.error(
					"Seems like this instance uses cloud deployment. In this case, either a shared directory "
							+ "between the nodes must be present or remote URLs (e.g. S3) must be used. Check the user "
							+ "guide for details.");
		}
	}

}

/*
 * Runs one ABAP synchronization for a SAP system. When exports are fetched from the system, a
 * retriever built for the update mode supplies a zip, the updater saves it and applies the working
 * directory. If the applied result reports outdated or missing coverage data, a coverage restart
 * is requested and its status logged. A failed incremental run archives the oldest working zip and
 * retries once in recovery mode. A failed full run, or a failed recovery, surfaces as
 * StorageException.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.sap.abapsystem.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.rfc.SynchronousAbapExportRetriever;

import java.io.File;
import java.util.function.Function;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.logging.ILogger;

class AbapRepositoryImporter {

	private final AbapRepositoryUpdater repositoryUpdater;
	private final String sapSystemId;
	/**
	 * Applied to each run's mode, so incremental, full and recovery fetches each get their own
	 * retriever.
	 */
	private final Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory;
	private final AbapScovRestarter abapScovRestarter;
	private final ILogger logger;
	private final AbapSystemDescription abapSystemDescription;

	AbapRepositoryImporter(AbapRepositoryUpdater repositoryUpdater, String sapSystemId,
						   Function<EUpdateMode, SynchronousAbapExportRetriever> synchronousAbapExportRetrieverFactory,
						   AbapScovRestarter abapScovRestarter, ILogger logger,
						   AbapSystemDescription abapSystemDescription) {
		this.logger = logger;
		this.sapSystemId = sapSystemId;
		this.abapSystemDescription = abapSystemDescription;
		this.synchronousAbapExportRetrieverFactory = synchronousAbapExportRetrieverFactory;
		this.repositoryUpdater = repositoryUpdater;
		this.abapScovRestarter = abapScovRestarter;
	}

	/**
	 * When exports are not fetched from the SAP system, zips already in the working directory are
	 * applied and no fetch from the SAP system runs.
	 */
	void fetchAndImport(EUpdateMode updateMode, File repositoryLocation) throws StorageException {
		// This path uses no retriever and no coverage restart, and a GitBridgeException is wrapped
		// at once, with no recovery retry even for INCREMENT.
		if (!abapSystemDescription.fetchFromSapSystem) {
			try {
				repositoryUpdater.updateRepository(updateMode);
			} catch (GitBridgeException e) {
				throw new StorageException("Unable to update ABAP repository at '" + repositoryLocation + "'.", e);
			}
			return;
		}
		try {
			UpdateResult lastResult = executeSynchronousUpdate(updateMode);
			if (lastResult.isCoverageDataOutdatedOrMissing()) {
				tryRestartScov();
			}
		} catch (GitBridgeException e) {
			// Only INCREMENT gets a second attempt; a failure in any other mode, RECOVERY
			// included, is rethrown as StorageException.
			if (updateMode == EUpdateMode.INCREMENT) {
				// Incremental update did not work -> Trying full update to resynchronize.
				retryWithRecoveryExport(repositoryLocation, e);
			} else {
				throw new StorageException(
						"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with full update.", e);
			}
		}
	}

	private UpdateResult executeSynchronousUpdate(EUpdateMode updateMode)
			throws StorageException, GitBridgeException {
		CanonicalFile zipFile = fetchUpdateFromSapSystem(updateMode);
		// An empty export means nothing changed; canceling the registered update keeps it from
		// blocking later updates.
		if (zipFile == null) {
			logger.info("No ABAP code changes to update.");
			repositoryUpdater.cancelUpdates();
			return UpdateResult.NOTHING_UPDATED;
		}
		return repositoryUpdater.updateRepository(updateMode);
	}

	private CanonicalFile fetchUpdateFromSapSystem(EUpdateMode updateMode) throws StorageException {
		byte[] zipContent;
		try {
			SynchronousAbapExportRetriever retriever = synchronousAbapExportRetrieverFactory.apply(updateMode);
			zipContent = retriever.getZipContent();
		} catch (RepositoryException e) {
			throw new StorageException("Failed to fetch ABAP source code for system " + sapSystemId, e);
		}
		// Null and zero-length content are handled alike: no file is written and the caller gets
		// null.
		if (zipContent == null || zipContent.length == 0) {
			return null;
		}
		// The zip lands in the working directory, where updateRepository applies it together with
		// any older unapplied zips, sorted.
		return repositoryUpdater.saveWorkingFile(zipContent, updateMode);
	}

	private void tryRestartScov() throws StorageException {
		try {
			AbapScovRestarter.ScovRestartResponse response = abapScovRestarter.restartScov();
			logger.warn("Coverage data is outdated. " + response.statusMessage);
		} catch (RepositoryException r) {
			throw new StorageException("Coverage data is outdated. Initiating SCOV restart failed.", r);
		}
	}

	private void retryWithRecoveryExport(File repositoryLocation, GitBridgeException e)
			throws StorageException {
		try {
			logger.warn("Error during incremental update of ABAP repository at '" + repositoryLocation + "'. " +
					"Trying to synchronize repository by requesting a full update.", e);

			// Moves the oldest working zip out before the retry: it is archived as modified when
			// archiving is enabled, otherwise deleted, so the recovery run does not apply it
			// again.
			repositoryUpdater.archiveOldestZip();
			// The recovery result is discarded, so no coverage check or SCOV restart follows a
			// recovery.
			executeSynchronousUpdate(EUpdateMode.RECOVERY);
		} catch (GitBridgeException eRetry) {
			throw new StorageException(
					"Unable to synchronize ABAP repository at '" + repositoryLocation + "' with recovery update.",
					eRetry);
		}
	}

}

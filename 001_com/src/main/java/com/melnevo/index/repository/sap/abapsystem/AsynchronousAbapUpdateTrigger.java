/*
 * Polls the SAP system on a schedule for results of asynchronous ABAP export jobs recorded in a
 * global index, and imports each result zip into the ABAP Git repository as a FULL update. execute
 * opens the global storage and does nothing in shadow mode. Otherwise it loads the global SAP
 * option, the option index and the export index into fields that every private helper reads, so
 * the helpers only work after execute has set them. Each export is resolved to its system
 * description, checked for age, and then dispatched on its job state. An export leaves the index
 * when its configuration is gone, it times out, its job aborted, its zip is null or empty, or its
 * result was imported.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchronousAbapExportFetcher;
import com.melnevo.index.repository.sap.abapsystem.rfc.EScheduledJobState;

import java.time.Duration;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

public class AsynchronousAbapUpdateTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Per-run state written by execute and shared by the helpers below.
	 */
	private SchemaAwareStorageSystem globalStorageSystem;
	private GlobalSapSystemConnectionOption globalSapConnectionOption;
	private ServerOptionIndex serverOptionIndex;
	private AsynchronousAbapExportIndex asynchronousAbapExportIndex;

	@Override
	public void execute() throws StorageException {
		globalStorageSystem = indexLayer.openGlobalStorageSystem();

		// Returns before any index is opened, so in shadow mode no export is polled or removed.
		if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}

		serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		globalSapConnectionOption = ServerOptionRegistry.getInstance().getServerOption(
				GlobalSapSystemConnectionOption.OPTION_NAME, GlobalSapSystemConnectionOption.class, serverOptionIndex);

		asynchronousAbapExportIndex = globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class, null);
		for (AsynchronousAbapExport scheduledExport : asynchronousAbapExportIndex.getAllScheduledAbapExports()) {
			// Only RepositoryException is caught per export; a StorageException ends the whole
			// run, and the remaining exports wait for the next scheduled run.
			try {
				processScheduledExport(scheduledExport);
			} catch (RepositoryException e) {
				LOGGER.error("Error when fetching result for scheduled export " + scheduledExport, e);
			}
		}
	}

	private void processScheduledExport(AsynchronousAbapExport scheduledExport)
			throws StorageException, RepositoryException {

		AbapSystemDescription abapSystemDescription = AbapSystemDescription
				.getInstanceFromOptionIndex(scheduledExport.configurationId, serverOptionIndex);
		// False either after the export was deleted because its configuration is missing, or when
		// fetching is disabled, in which case the export stays in the index.
		if (!shouldFetchFromSapSystem(abapSystemDescription, scheduledExport)) {
			return;
		}

		AsynchronousAbapExportFetcher exportFetcher = new AsynchronousAbapExportFetcher(scheduledExport.configurationId,
				abapSystemDescription, globalSapConnectionOption, scheduledExport.jobUnitId, scheduledExport.isBgRfcJob);

		// The age check runs before the state query and does not return, so a timed-out export is
		// still examined in this pass.
		removeJobsWaitingForLongTime(scheduledExport);
		EScheduledJobState jobState = exportFetcher.getJobState();
		switch (jobState) {
		case BGRFC_ABORTED:
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"execution aboreted with errors, probably a roll back occured");
			break;
		// A batch job has no queryable state, and an unknown bgRFC unit is treated the same way:
		// both ask the SAP function directly for a result.
		case BGRFC_NOT_FOUND:
		case BATCH_NO_STATE_AVAILABLE:
			updateRepositoryIfResultIsAvailable(scheduledExport, exportFetcher, abapSystemDescription);
			break;
		case BGRFC_PENDING:
			// Do nothing. Execution either not started or still running
			break;
		default:
			CCSMAssert.fail("Unknown EScheduledJobState: " + jobState);
		}
	}

	private boolean shouldFetchFromSapSystem(AbapSystemDescription abapSystemDescription,
			AsynchronousAbapExport scheduledExport) throws StorageException {
		if (abapSystemDescription == null) {
			LOGGER.error("No SAP connection configured for id " + scheduledExport.configurationId
					+ ". Removing leftover scheduled export.");
			deleteFromIndex(scheduledExport);
			return false;
		}

		if (!abapSystemDescription.fetchFromSapSystem) {
			return false;
		}

		return true;
	}

	private void updateRepositoryIfResultIsAvailable(AsynchronousAbapExport scheduledExport,
			AsynchronousAbapExportFetcher exportFetcher, AbapSystemDescription abapSystemDescription)
			throws StorageException, RepositoryException {
		boolean hasResult = exportFetcher.execute();
		// Without a result the export stays indexed and is asked again on the next run.
		if (!hasResult) {
			LOGGER.debug(() -> "Result fetched for export " + scheduledExport.toString() + " is not present.");
			return;
		}

		LOGGER.debug(() -> "Got result for " + scheduledExport.toString() + ".");
		updateAbapGitRepository(exportFetcher.getZipContent(), scheduledExport, abapSystemDescription);
		// Reached only if the repository update did not throw; otherwise the export stays indexed
		// and is retried.
		deleteFromIndex(scheduledExport);
	}

	private void updateAbapGitRepository(byte[] zipContent, AsynchronousAbapExport scheduledExport,
			AbapSystemDescription abapSystemDescription) throws StorageException {
		if (zipContent == null) {
			processErrorAndAbortFurtherQuerying(scheduledExport, "returned zip content is null");
			return;
		}
		if (zipContent.length == 0) {
			processErrorAndAbortFurtherQuerying(scheduledExport, "returned zip content is empty");
			return;
		}

		AbapRepositoryUpdater repositoryUpdater = new AbapRepositoryUpdater(scheduledExport.configurationId,
				abapSystemDescription.enableArchive, abapSystemDescription.clearTestCoverage, serverOptionIndex,
				globalStorageSystem, indexLayer);
		// The zip is stored as the working file before the repository update, which then reads it
		// in FULL mode.
		repositoryUpdater.saveWorkingFile(zipContent, EUpdateMode.FULL);
		try {
			repositoryUpdater.updateRepository(EUpdateMode.FULL);
		} catch (GitBridgeException e) {
			// Wrapped as StorageException, which the per-export catch in execute does not handle,
			// so the run stops here.
			throw new StorageException("Unable to update Git repository", e);
		}
	}

	private void deleteFromIndex(AsynchronousAbapExport scheduledExport) throws StorageException {
		asynchronousAbapExportIndex.removeScheduledAbapExport(scheduledExport);
	}

	private void removeJobsWaitingForLongTime(AsynchronousAbapExport scheduledExport) throws StorageException {
		// With the default of 24 hours the limit is 24 * 60 * 60 = 86400 seconds; an export
		// scheduled 25 hours ago has waited 90000 seconds and is dropped.
		long waitTimeSeconds = Duration.between(scheduledExport.scheduleTime, Instant.now()).getSeconds();
		if (waitTimeSeconds > globalSapConnectionOption.maxAsynchronousWaitHours * 60 * 60) {
			processErrorAndAbortFurtherQuerying(scheduledExport,
					"was scheduled more than " + globalSapConnectionOption.maxAsynchronousWaitHours + " hours ago");
		}
	}

	private void processErrorAndAbortFurtherQuerying(AsynchronousAbapExport scheduledExport, String errorMessage)
			throws StorageException {
		// Removed before logging, so a failing log call cannot leave the export indexed.
		deleteFromIndex(scheduledExport);
		LOGGER.error("ABAP export background job " + scheduledExport.getKey() + " " + errorMessage
				+ " - Will not be querried anymore. Check in SAP system for errors.");
	}
}

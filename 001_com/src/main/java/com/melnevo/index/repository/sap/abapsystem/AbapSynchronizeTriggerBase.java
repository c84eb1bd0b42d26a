/*
 * Runs one scheduled synchronization of an ABAP system configuration into the repository. execute
 * does nothing in shadow mode; otherwise it picks the update mode and either queues the export
 * inside the SAP system or fetches and imports it at once. A queued export runs as a bgRFC unit or
 * a batch job, and its unit id is recorded in a global index. A StorageException during a direct
 * fetch first clears the ABAP history id lock, unless the message says the lock could not be
 * obtained. Log messages and rethrown exceptions carry the configuration id, read from the job
 * parameter.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.sap.abapsystem.rfc.AbapScovRestarter;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchronousBatchJobExportScheduler;
import com.melnevo.index.repository.sap.abapsystem.rfc.AsynchrounousBgRfcExportScheduler;
import com.melnevo.index.repository.sap.abapsystem.rfc.SynchronousAbapExportRetriever;

import java.io.File;
import java.net.URISyntaxException;
import java.util.function.Function;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** Base class for synchronize triggers. Takes care of fetching and importing. Implemented by subclasses. */
public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	/**
	 * Part of the error message reported when the export lock could not be obtained. In that case the lock is not
	 * cleared.
	 */
	private static final String UNABLE_TO_OBTAIN_LOCK_MESSAGE = "Unable to lock export for configuration id";
	/**
	 * getLogger returns this wrapper, so subclasses and the importer that receives getLogger()
	 * also log with the configuration id prefix.
	 */
	private final ILogger abapConfigurationLogger = new AbapConfigurationLogger();

	/**
	 * Each method calls super.getLogger() rather than getLogger(); the overridden getLogger
	 * returns this wrapper, so delegating to it would recurse without end.
	 */
	private class AbapConfigurationLogger implements ILogger {

		@Override
		public void debug(Object message) {
			AbapSynchronizeTriggerBase.super.getLogger().debug(prependConfigurationId(message));
		}

		@Override
		public void debug(Object message, Throwable throwable) {
			AbapSynchronizeTriggerBase.super.getLogger().debug(prependConfigurationId(message), throwable);
		}

		@Override
		public void info(Object message) {
			AbapSynchronizeTriggerBase.super.getLogger().info(prependConfigurationId(message));
		}

		@Override
		public void info(Object message, Throwable throwable) {
			AbapSynchronizeTriggerBase.super.getLogger().info(prependConfigurationId(message), throwable);
		}

		@Override
		public void warn(Object message) {
			AbapSynchronizeTriggerBase.super.getLogger().warn(prependConfigurationId(message));
		}

		@Override
		public void warn(Object message, Throwable throwable) {
			AbapSynchronizeTriggerBase.super.getLogger().warn(prependConfigurationId(message), throwable);
		}

		@Override
		public void error(Object message) {
			AbapSynchronizeTriggerBase.super.getLogger().error(prependConfigurationId(message));
		}

		@Override
		public void error(Object message, Throwable throwable) {
			AbapSynchronizeTriggerBase.super.getLogger().error(prependConfigurationId(message), throwable);
		}
	}

	/** Returns mode of this trigger. */
	protected abstract EUpdateMode getTriggerMode();

	@Override
	public ILogger getLogger() {
		return abapConfigurationLogger;
	}

	/**
	 * Opens the global storage system once and passes it, with the server option index, down to
	 * every later step.
	 */
	public void execute() throws StorageException {
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		// In shadow mode it returns before anything is read, scheduled or locked.
		if (ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}

		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);

		File repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(getConfigurationId(), serverOptionIndex);
		EUpdateMode updateMode = getUpdateMode(repositoryLocation);
		AbapSystemDescription abapSystemDescription = getTriggeringOption(AbapSystemDescription.class);

		try {
			// The asynchronous path needs all three conditions. With no repository identifier on
			// disk the mode is INITIAL, so even with asynchronous execution enabled the export is
			// fetched synchronously.
			if (abapSystemDescription.fetchFromSapSystem && abapSystemDescription.executeFullSynchronizationAsynchronously
					&& updateMode == EUpdateMode.FULL) {
				scheduleAsynchronousExport(globalStorageSystem, abapSystemDescription, serverOptionIndex);
			} else {
				fetchAndImport(repositoryLocation, updateMode, globalStorageSystem, abapSystemDescription,
						serverOptionIndex);
			}
		} catch (StorageException | URISyntaxException e) {
			// Wraps the failure so its message starts with the configuration id. A
			// StorageException from fetchAndImport arrives here after its lock cleanup has already
			// run.
			throw createIdentifiableException(e.getMessage(), e);
		}
	}

	/**
	 * Failures while clearing are logged and swallowed, so the caller still rethrows the original
	 * export error.
	 */
	private void clearAbapHistoryIdLockForLockingUnrelatedErrors(String errorMessage,
			ServerOptionIndex serverOptionIndex, AbapSystemDescription abapSystemDescription) {
		if (errorMessage.contains(UNABLE_TO_OBTAIN_LOCK_MESSAGE)) {
			return;
		}

		try {
			int returnCode = AbapRepositoryUtil.clearAbapHistoryIdLock(getConfigurationId(), serverOptionIndex,
					abapSystemDescription);
			// Any return code other than the success code is only warned about; the lock may then
			// stay set.
			if (returnCode == AbapRepositoryUtil.CLEAR_LOCK_SUCCESS_RETURN_CODE) {
				abapConfigurationLogger.info("Successfully cleared ABAP history id lock after failed export.");
			} else {
				abapConfigurationLogger.warn(
						"Clearing ABAP history id lock after failed export returned non-zero return code: "
								+ returnCode);
			}
		} catch (StorageException | RepositoryException e) {
			abapConfigurationLogger.error("Unable to clear abap history id lock after failed export.", e);
		}
	}

	/**
	 * Example: a missing repository identifier gives INITIAL whatever the subclass mode; once it
	 * exists, getTriggerMode() decides, e.g. FULL.
	 */
	private EUpdateMode getUpdateMode(File repositoryLocation) {
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			return EUpdateMode.INITIAL;
		}
		return getTriggerMode();
	}

	/**
	 * The export history id comes from a newly built repository updater and is handed to whichever
	 * scheduler is chosen.
	 */
	private void scheduleAsynchronousExport(SchemaAwareStorageSystem globalStorageSystem,
			AbapSystemDescription abapSystemDescription, ServerOptionIndex serverOptionIndex) throws StorageException {

		GlobalSapSystemConnectionOption globalSapConnectionOption = getSapConnectionOption(serverOptionIndex);
		String exportHistoryId = getRepositoryUpdater(globalStorageSystem, abapSystemDescription, serverOptionIndex)
				.getExportHistoryId();
		AsynchronousAbapExportIndex asynchronousAbapExportIndex = getAsynchronousAbapExportIndex(globalStorageSystem);

		try {
			String jobUnitId;
			if (abapSystemDescription.useBgRfcForAsynchronousSynchronization) {
				jobUnitId = scheduleAsynchronousBgRfcExport(abapSystemDescription, globalSapConnectionOption,
						exportHistoryId);
			} else {
				jobUnitId = scheduleAsynchronousBatchExport(abapSystemDescription, globalSapConnectionOption,
						exportHistoryId);
			}

			// The unit id is recorded only after scheduling succeeded, together with the bgRFC
			// flag, so later processing can tell which mechanism ran it.
			asynchronousAbapExportIndex.addScheduledAsynchronousAbapExport(jobUnitId,
					abapSystemDescription.useBgRfcForAsynchronousSynchronization, getConfigurationId());

			getLogger().info("Scheduled asynchronus execution of ABAP export under unit id " + jobUnitId);
		} catch (RepositoryException e) {
			// A RepositoryException is turned into a StorageException naming the raw job
			// parameter; execute then prefixes the configuration id.
			throw new StorageException("Failed to schedule ABAP exporter for system " + jobDescriptor.getParameter(), e);
		}
	}

	/**
	 * queueExportJob returns the id of the queued bgRFC unit, which is used directly as the job
	 * unit id.
	 */
	private String scheduleAsynchronousBgRfcExport(AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapConnectionOption, String exportHistoryId) throws RepositoryException {
		AsynchrounousBgRfcExportScheduler exportScheduler = new AsynchrounousBgRfcExportScheduler(getConfigurationId(),
				abapSystemDescription, globalSapConnectionOption, exportHistoryId);
		return exportScheduler.queueExportJob();
	}

	/**
	 * The batch job name is only logged; the returned unit id comes from getJobUnitId(), not from
	 * the job name.
	 */
	private String scheduleAsynchronousBatchExport(AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapConnectionOption, String exportHistoryId) throws RepositoryException {
		AsynchronousBatchJobExportScheduler exportScheduler = new AsynchronousBatchJobExportScheduler(getConfigurationId(),
				abapSystemDescription, globalSapConnectionOption, exportHistoryId);
		String batchJob = exportScheduler.scheduleBatchJob();
		getLogger().info("Scheduled batch job in SAP system under job " + batchJob);
		return exportScheduler.getJobUnitId();
	}

	private static AsynchronousAbapExportIndex getAsynchronousAbapExportIndex(
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return globalStorageSystem.openGlobalIndex(AsynchronousAbapExportIndex.class, null);
	}

	/** Fetches the export and imports it into the repository. */
	private void fetchAndImport(File repositoryLocation, EUpdateMode updateMode,
			SchemaAwareStorageSystem globalStorageSystem, AbapSystemDescription abapSystemDescription,
			ServerOptionIndex serverOptionIndex) throws StorageException, URISyntaxException {
		// Only StorageException leads to lock clearing; a URISyntaxException passes straight up to
		// execute.
		try {
			GlobalSapSystemConnectionOption globalSapConnectionOption = getSapConnectionOption(serverOptionIndex);
			AbapRepositoryUpdater repositoryUpdater = getRepositoryUpdater(globalStorageSystem, abapSystemDescription,
					serverOptionIndex);
			// The importer gets a factory instead of a retriever so it can build one for whichever
			// mode it needs during import.
			Function<EUpdateMode, SynchronousAbapExportRetriever> abapExportRetrieverFactory = getExportRetrieverFactory(
					abapSystemDescription, globalSapConnectionOption, repositoryUpdater);

			// The same updater goes to both the importer and the factory, so the retriever uses
			// that updater's export history id.
			AbapRepositoryImporter abapRepositoryImporter = new AbapRepositoryImporter(repositoryUpdater,
					jobDescriptor.getParameter(), abapExportRetrieverFactory,
					new AbapScovRestarter(getConfigurationId(), abapSystemDescription, globalSapConnectionOption),
					getLogger(), abapSystemDescription);

			abapRepositoryImporter.fetchAndImport(updateMode, repositoryLocation);
		} catch (StorageException e) {
			String message = e.getMessage();
			clearAbapHistoryIdLockForLockingUnrelatedErrors(message, serverOptionIndex, abapSystemDescription);
			throw e;
		}
	}

	/**
	 * The connection settings are read from the server option named "sap.abap.global" in the given
	 * option index.
	 */
	private static GlobalSapSystemConnectionOption getSapConnectionOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return ServerOptionRegistry.getInstance()
				.getServerOption("sap.abap.global", GlobalSapSystemConnectionOption.class, serverOptionIndex);
	}

	/**
	 * A new updater is built on each call, using the archive and test coverage clearing flags from
	 * the system description.
	 */
	private AbapRepositoryUpdater getRepositoryUpdater(SchemaAwareStorageSystem globalStorageSystem,
			AbapSystemDescription abapSystemDescription, ServerOptionIndex serverOptionIndex) throws StorageException {
		return new AbapRepositoryUpdater(getConfigurationId(), abapSystemDescription.enableArchive,
				abapSystemDescription.clearTestCoverage, serverOptionIndex, globalStorageSystem, indexLayer);
	}

	private Function<EUpdateMode, SynchronousAbapExportRetriever> getExportRetrieverFactory(
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapConnectionOption,
			AbapRepositoryUpdater repositoryUpdater) {
		// The history id is read when the factory is applied, not when the lambda is created.
		return (mode) -> new SynchronousAbapExportRetriever(getConfigurationId(), abapSystemDescription,
				globalSapConnectionOption, repositoryUpdater.getExportHistoryId(), mode);
	}

	/** Returns the configuration id. */
	private String getConfigurationId() {
		// The selector half of the option name and selector parsed from the job parameter serves
		// as the configuration id; it is parsed again on every call.
		return OptionRegistryBase.extractOptionNameAndSelector(this.jobDescriptor.getParameter()).getSecond();
	}

	/** Creates a {@link StorageException} to which configuration id information is added. */
	private StorageException createIdentifiableException(String message, Throwable cause) {
		return new StorageException(prependConfigurationId(message), cause);
	}

	/** Adds prefix to a message object including the current configuration id. */
	private String prependConfigurationId(Object message) {
		// Example: configuration id "sys1" and message "failed" give "sys1: failed"; a non-String
		// message goes through string concatenation, so null becomes "null".
		return getConfigurationId() + ": " + message;
	}
}

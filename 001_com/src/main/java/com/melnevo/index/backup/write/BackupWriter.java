package com.melnevo.index.backup.write;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.BundleContext;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.crypto.EncryptingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class handles writing the actual backup ZIP from different parts and different stores.
 */
public class BackupWriter {
	
	/** Zip entry containing the Melnevo version */
	public static final String MELNEVO_VERSION_ENTRY_NAME = "Melnevo-Version";

	/** Zip entry containing the version of this backup file */
	public static final String BACKUP_ZIP_FILE_VERSION_ENTRY_NAME = "Backup-Zip-File-Version";

	/**
	 * Zip entry containing information about which stores may or may not have been
	 * backed up encrypted.
	 */
	public static final String ENCRYPTED_STORES_ENTRY_NAME = "Encrypted-Stores";

	/** Prefix of the {@link #ENCRYPTED_STORES_ENTRY_NAME}. */
	public static final String ENCRYPTED_STORES_PREFIX = "Following stores have been encrypted:";

	/** Zip entry prefix for project configurations */
	public static final String PROJECT_CONFIGURATION_ENTRY_NAME = "Project-Config";

	/** Prefix of global data in backup zips. */
	private static final String GLOBAL_DATA_FOLDER_PREFIX = "__";

	/** Prefix for directories containing analysis profiles */
	public static final String ANALYSIS_PROFILE_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX + "analysis_profiles/";

	/** Prefix for directories containing threshold configurations */
	public static final String METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX
			+ "threshold_configurations/";

	/** Folders starting with these prefixes are considered non-project data */
	public static final String[] GLOBAL_DATA_PREFIXES = { ANALYSIS_PROFILE_ENTRY_PREFIX,
			METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX };

	private final BackupWritingParameters parameters;

	/** Lists all encrypted stores. */
	private final List<String> encryptedStores = new ArrayList<>();

	/**
	 * An instance keeps state in encryptedStores, so use one writer per backup. A second
	 * writeBackupZip call would list the earlier run's stores again.
	 */
	public BackupWriter(BackupWritingParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Writes a backup zip to an {@link OutputStream}
	 */
	public void writeBackupZip(OutputStream out, BackupExportStatus exportStatus)
			throws StorageException, IOException {
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
			// Zip64 extra fields are forced on every entry because entries are streamed without a
			// known size. The library cannot switch an already started entry to Zip64, so a store
			// larger than 4 GB needs this up front.
			zos.setUseZip64(Zip64Mode.Always);

			writeVersionEntry(zos);

			if (parameters.getBackupExportOptions().isExportGlobalData()) {
				writeGlobalStores(zos, exportStatus);
			}

			writeProjectStores(zos, exportStatus);

			// This must stay after the global and project stores. The list is filled by writeStore
			// as a side effect, and writing it earlier would record no stores.
			writeEncryptedStores(zos);

			// This is reached only if every entry was written without an exception.
			exportStatus.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed");
		}
	}

	/** Write the version files into the zip. */
	public static void writeVersionEntry(ZipArchiveOutputStream zos) throws IOException {
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(MELNEVO_VERSION_ENTRY_NAME);

		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(EStorageSystemVersion.CURRENT_VERSION.name()));
		zos.closeArchiveEntry();

		ZipArchiveEntry fileVersionEntry = new ZipArchiveEntry(BACKUP_ZIP_FILE_VERSION_ENTRY_NAME);

		zos.putArchiveEntry(fileVersionEntry);
		zos.write(StringUtils.stringToBytes(EBackupZipFileVersion.CURRENT_VERSION.name()));
		zos.closeArchiveEntry();
	}

	/** Write a list of stores encrypted according to
	 *  {@link EncryptedStorageHandler}. */
	private void writeEncryptedStores(ZipArchiveOutputStream zos) throws IOException, StorageException {
		StringBuilder builder = new StringBuilder(ENCRYPTED_STORES_PREFIX + "\n");
		// Sorting makes the listed order independent of the order the stores were written in,
		// which comes from HashSet iteration.
		encryptedStores.stream().sorted().forEach(store -> builder.append(store).append("\n"));
		byte[] content = StringUtils.stringToBytes(builder.toString());

		ZipArchiveEntry zipEntry = new ZipArchiveEntry(ENCRYPTED_STORES_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		// The list itself is encrypted with the same key choice as the stores, so the whole backup
		// needs just one key.
		zos.write(EncryptedStorageHandler.encrypt(content, determineEncryptionKey()));
		zos.closeArchiveEntry();
	}

	/**
	 * Determines the encryption key to use. Depending on the chosen configuration
	 * this uses the current local key, or the default melnevo key.
	 */
	private SecretKeySpec determineEncryptionKey() throws IOException {
		// With the local key, the backup can only be read where that key is present. The default
		// key allows restoring on another installation.
		if (parameters.getBackupExportOptions().isUseLocalCryptoKey()) {
			return EncryptedStorageHandler.getPrimaryKey();
		}
		try {
			return BundleContext.getDefaultKey();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			// The key lookup failures are wrapped so callers only handle IOException and
			// StorageException.
			throw new IOException(e);
		}
	}

	/**
	 * Writes all necessary information of all selected projects to the backup zip
	 */
	private void writeProjectStores(ZipArchiveOutputStream zos, BackupExportStatus exportStatus)
			throws StorageException, IOException {

		ProjectIndex projectIndex = parameters.getIndexLayer().openProjectIndex();
		for (String project : projectIndex.getAllKeys()) {
			// Excluded projects get no entries at all, not even a directory entry.
			if (!parameters.getBackupExportOptions().isProjectIncluded(project)) {
				continue;
			}

			writeDirectoryEntry(zos, project);

			Lock projectLock = parameters.getLockProvider().obtainLock("re_analyze_project_store_" + project);
			Lock tempProjectLock = parameters.getLockProvider().obtainLock("re_analyze_temp_store_" + project);
			// This blocks until one of the two locks is held. It is taken outside the try so that
			// the finally block only ever unlocks a lock that was actually acquired.
			Lock lock = getLock(projectLock, tempProjectLock, projectIndex.getProjectWithoutAliasResolution(project));
			try {
				String projectStorage = project;
				// The lock that was won decides what is read. Holding the temporary lock means the
				// project is being deleted or re-analyzed, so its temporary partition is exported
				// under the original project name.
				if (lock == tempProjectLock) {
					projectStorage = "re_analyze_temp_partition_" + project;
				}
				SchemaAwareStorageSystem projectStorageSystem = parameters.getIndexLayer()
						.openProjectStorageSystem(projectStorage);

				writeProjectConfigurationEntry(zos, project, projectStorageSystem);

				IndexSchema projectSchema = projectStorageSystem.getSchema();
				Set<String> storesToBackup = getStoresToBackup(projectSchema);

				int count = 0;
				for (String storeName : storesToBackup) {
					count++;
					exportStatus.setStatusMessage(
							"Exporting store " + storeName + " for project " + project + " (" + count + " of "
									+ storesToBackup.size() + ")");
					// Store entries sit under the project's directory entry, for example
					// "myproject/findings".
					writeStore(zos, project + "/" + storeName, projectStorageSystem.openStore(storeName),
							projectSchema.getEntry(storeName));
				}
			} finally {
				lock.unlock();
			}
			exportStatus.info("Backup of project " + project + " completed");
		}
	}

	/**
	 * Obtains the project lock, or the temporary project lock if the project is
	 * being deleted or re-analyzed. Retries every second until one is acquired.
	 */
	private static Lock getLock(Lock projectLock, Lock tempProjectLock,
			ProjectInfo projectInfo) {
		// This polls without a timeout, once per second. The project lock is always tried first.
		// The temporary lock is only tried while the given ProjectInfo reports deleting or
		// re-analyzing.
		while (true) {
			if (projectLock.tryLock()) {
				return projectLock;
			}
			if (projectInfo.isDeletingOrReanalyzing()) {
				if (tempProjectLock.tryLock()) {
					return tempProjectLock;
				}
			}
			ThreadUtils.sleep(1000L);
		}
	}

	/** Create an empty directory entry for the given directory. */
	private static void writeDirectoryEntry(ZipArchiveOutputStream zos, String directory) throws IOException {
		// The trailing slash is what marks the entry as a directory in the zip format.
		ZipArchiveEntry dir = new ZipArchiveEntry(directory + "/");
		zos.putArchiveEntry(dir);
		zos.closeArchiveEntry();
	}

	/**
	 * Writes a {@link ProjectConfiguration} to the backup zip
	 */
	private static void writeProjectConfigurationEntry(ZipArchiveOutputStream zos, String project,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException, IOException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem,
				true);
		String xmlContent = MelnevoVersionContainer.toXml(configuration, EProjectConfigurationVersion.CURRENT_VERSION);

		ZipArchiveEntry zipEntry = new ZipArchiveEntry(project + "/" + PROJECT_CONFIGURATION_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(xmlContent));
		zos.closeArchiveEntry();
	}

	/** Writes all necessary information of the global stores to the backup zip. */
	private void writeGlobalStores(ZipArchiveOutputStream zipOutputStream, BackupExportStatus exportStatus)
			throws StorageException, IOException {
		SchemaAwareStorageSystem globalStorageSystem = parameters.getIndexLayer().openGlobalStorageSystem();

		IndexSchema schema = globalStorageSystem.getSchema();
		Set<String> storesToBackup = getStoresToBackup(schema);

		int count = 0;
		for (String storeName : storesToBackup) {
			count++;
			exportStatus.setStatusMessage(
					"Exporting global store " + storeName + " (" + count + " of " + storesToBackup.size() + ")");
			// Stores with a dedicated export are written as XML or JSON instead of as a raw store
			// dump. Any other BACKUP store falls through to writeStore.
			switch (storeName) {
			case "analysis-profiles":
				writeAnalysisProfiles(zipOutputStream,
						globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class, null));
				break;
			case "metric-threshold-configurations":
				exportThresholdConfigurations(zipOutputStream,
						globalStorageSystem.openGlobalIndex(MetricThresholdConfigurationIndex.class, null));
				break;
			case "external-findings-groups-descriptions":
				// written separately after this loop
				break;
			case "external-metrics":
				// written separately after this loop
				break;
			default:
				writeStore(zipOutputStream, storeName, globalStorageSystem.openStore(storeName),
						schema.getEntry(storeName));
			}
		}

		// External findings and metrics are always written here once the global data is exported,
		// whether or not their stores carry the BACKUP option. The two cases above only keep them
		// from also being written as raw stores.
		writeExternalFindingsDefinitions(zipOutputStream,
				globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null));

		writeExternalMetricsDefinitions(zipOutputStream,
				globalStorageSystem.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null));

		exportStatus.info("Completed backup of global data");
	}

	/**
	 * Exports all analysis profiles stored in the global store into the given zip
	 * file.
	 */
	private static void writeAnalysisProfiles(ZipArchiveOutputStream zipOutputStream,
			AnalysisProfileIndex analysisProfileIndex) throws StorageException, IOException {
		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getAllEntries().extractSecondList();
		Function<NamedConfigurableObjectBase, String> toXmlFunction = configuration ->
				MelnevoVersionContainer.toXml((AnalysisProfile) configuration, EAnalysisProfileVersion.CURRENT_VERSION);
		exportXmlConfiguration(zipOutputStream, analysisProfiles, ANALYSIS_PROFILE_ENTRY_PREFIX, "tsanalysisprofile",
				toXmlFunction);
	}

	/**
	 * Exports all {@link MetricThresholdConfiguration}s in the global store into
	 * the given zip file.
	 */
	private static void exportThresholdConfigurations(ZipArchiveOutputStream zipOutputStream,
			MetricThresholdConfigurationIndex thresholdConfigurationIndex) throws StorageException, IOException {
		List<MetricThresholdConfiguration> configurationEntries = thresholdConfigurationIndex.getAllEntries()
				.extractSecondList();
		Function<NamedConfigurableObjectBase, String> toXmlFunction = configuration ->
				MelnevoVersionContainer.toXml((MetricThresholdConfiguration) configuration, EMetricThresholdConfigurationVersion.CURRENT_VERSION);
		exportXmlConfiguration(zipOutputStream, configurationEntries, METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX,
				"tsthresholds", toXmlFunction);
	}

	/**
	 * Writes a list of {@link NamedConfigurableObjectBase} into the backup zip.
	 *
	 * @param fileExtension       The file extension of the file inside the zip
	 * @param folderPrefix        zip-entry folder inside the backup zip, includes a trailing
	 *                            slash
	 * @param configurationToXmlFunction A function converting the contained type to the xml representation
	 */
	private static void exportXmlConfiguration(ZipArchiveOutputStream zipOutputStream,
			List<? extends NamedConfigurableObjectBase> configurationEntries, String folderPrefix,
			String fileExtension, Function<NamedConfigurableObjectBase, String> configurationToXmlFunction) throws IOException {
		Set<String> usedNames = new HashSet<>();
		for (NamedConfigurableObjectBase configuration : configurationEntries) {
			String name = FileSystemUtils.toSafeFilename(configuration.getName());
			// Distinct configuration names can map to the same safe filename. Deduplicating
			// against the names already used gives each configuration its own entry instead of a
			// clashing one.
			name = StringUtils.createUniqueName(name, usedNames);
			usedNames.add(name);

			ZipArchiveEntry zipEntry = new ZipArchiveEntry(folderPrefix + name + "." + fileExtension);
			zipOutputStream.putArchiveEntry(zipEntry);
			String xml = configurationToXmlFunction.apply(configuration);
			zipOutputStream.write(StringUtils.stringToBytes(xml));
			zipOutputStream.closeArchiveEntry();
		}
	}

	/** Write all data of a {@link IStore}. */
	private void writeStore(ZipArchiveOutputStream zipOutputStream, String storeName,
			IStore store, SchemaEntry schemaEntry) throws IOException, StorageException {
		IStore storeToWrite = store;
		boolean encrypted = EncryptedStorageHandler.isEncrypted(schemaEntry);
		if (encrypted) {
			storeToWrite = new EncryptingStore(storeToWrite);
			// This records the entry name, such as "project/store" or a bare global store name,
			// which is the name that appears in the Encrypted-Stores entry.
			encryptedStores.add(storeName);
		}

		ZipArchiveEntry zipEntry = new ZipArchiveEntry(storeName);
		zipOutputStream.putArchiveEntry(zipEntry);

		if (encrypted) {
			// Encrypted stores are encrypted as one byte array, so the whole exported store is
			// held in memory. Unencrypted stores are streamed straight into the entry.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			StorageUtils.exportStore(storeToWrite, dos);

			// Closing flushes buffered data into baos. toByteArray would otherwise miss the tail.
			dos.close();
			zipOutputStream.write(EncryptedStorageHandler.encrypt(baos.toByteArray(), determineEncryptionKey()));
		} else {
			// The wrapper is flushed, not closed, because closing a DataOutputStream closes the
			// zip stream beneath it and would end the whole archive.
			DataOutputStream dos = new DataOutputStream(zipOutputStream);

			StorageUtils.exportStore(storeToWrite, dos);

			dos.flush();
		}

		zipOutputStream.closeArchiveEntry();
	}

	/**
	 * Returns the names of all stores within a given {@link IndexSchema} that are
	 * marked for backup.
	 */
	private static Set<String> getStoresToBackup(IndexSchema indexSchema) {
		// This is a HashSet, so the store order, and with it the "n of m" progress order, is
		// unspecified.
		Set<String> storesToBackup = new HashSet<>();
		for (String storeName : indexSchema.getEntryNames()) {
			SchemaEntry entry = indexSchema.getEntry(storeName);

			if (entry.getStorageOptions().contains(EStorageOption.BACKUP)) {
				storesToBackup.add(storeName);
			}
		}

		return storesToBackup;
	}

	/** Write the JSON serialized external metrics definitions into the backup zip. */
	private static void writeExternalMetricsDefinitions(ZipArchiveOutputStream zipOutputStream,
			ExternalMetricsDescriptionIndex externalMetricsIndex) throws IOException, StorageException {
		String json = JsonUtils.serializeToJSON(externalMetricsIndex.getAllMetrics());
		writeByteArrayToZipFile(zipOutputStream, json.getBytes(), "custom-external-metrics/metric-entries.json");
	}

	/** Write the JSON serialized external finding definitions into the backup zip. */
	private static void writeExternalFindingsDefinitions(ZipArchiveOutputStream zipOutputStream,
			ExternalFindingsGroupDescriptionIndex index) throws IOException, StorageException {
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			// The paths come from BackupReader so that writer and reader agree on the entry names.
			String descriptionStoragePath = BackupReader.getExternalFindingDescriptionsPath(analysisTool);
			String groupStoragePath = BackupReader.getExternalFindingGroupsPath(analysisTool);

			String descriptionsJson = JsonUtils.serializeToJSON(index.getDescriptions(analysisTool));
			writeByteArrayToZipFile(zipOutputStream, descriptionsJson.getBytes(), descriptionStoragePath);

			String groupsJson = JsonUtils.serializeToJSON(index.getGroups(analysisTool));
			writeByteArrayToZipFile(zipOutputStream, groupsJson.getBytes(), groupStoragePath);
		}
	}

	/** Writes an array of bytes to a file in a given zip archive. */
	public static void writeByteArrayToZipFile(ZipArchiveOutputStream zipOutputStream, byte[] data,
			String storagePath) throws IOException {
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(storagePath);
		zipOutputStream.putArchiveEntry(zipEntry);

		zipOutputStream.write(data);
		zipOutputStream.closeArchiveEntry();
	}
}

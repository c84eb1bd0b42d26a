/*
 * Restores a backup ZIP into the live index layer by reading one markable stream several times
 * from its start, once per phase. The first passes read the file path version, the list of
 * encrypted entries and the storage system version. Later passes optionally import global data
 * (findings, metrics, stores, profiles, thresholds) and create projects, then import every
 * project's stores. All writes go to a transactional index layer that a StorageMigrator wraps so
 * data from the backup's storage version is migrated. The transaction is committed under a lock at
 * the end, or rolled back when global data fails, and a scheduler reload is sent afterwards.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.backup.ExternalUploadIndexRepairer;
import com.melnevo.index.backup.MigratedZipInputStream;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.engine.index.migration.SingleStorageSystemProvider;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.AutoEncryptingStorageSystemProvider;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Imports data from a ZIP file generated using {@link BackupWriter}.
 */
public class BackupReader {

	/** {@link Logger} instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Maps the names of the external upload stores to their index classes. */
	private static final Map<String, Class<? extends ExternalUploadIndexBase<? extends Serializable>>> UPLOAD_STORES = new HashMap<>();

	/** The suffix used to store the external finding groups in backups. */
	public static final String GROUPS_FILE_PATH_SUFFIX = "-finding-groups.json";
	/** The suffix used to store the external finding descriptions in backups. */
	public static final String FINDINGS_FILE_PATH_SUFFIX = "-finding-descriptions.json";

	/** The folder used to store custom findings in backups */
	public static final String CUSTOM_FINDINGS_FOLDER = "custom-external-findings";

	static {
		// Each key is a store name as it appears as the second path part of a project entry;
		// importProjectStore sends these stores through importExternalUploadIndex, and
		// getUploadIndexClass hands the mapped class to the repairer's merge.
		UPLOAD_STORES.put("element-review-uploads", ElementReviewUploadIndex.class);
		UPLOAD_STORES.put("external-analysis-results", ExternalAnalysisResultIndex.class);
		UPLOAD_STORES.put("finding-blacklist-staging", FindingBlacklistStagingIndex.class);
		UPLOAD_STORES.put("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
	}

	/** The suffix for project configuration files. */
	private static final String PROJECT_CONFIG_SUFFIX = "/Project-Config";

	/**
	 * The {@link BackupReadingParameters} specifying (in addition to and on top of the actual backup data)
	 * how the import should work in this particular case.
	 */
	private final BackupReadingParameters parameters;

	/**
	 * Set inside the callback of runWithTemporaryOnDiskStoreFactory before performImport runs;
	 * every temporary store and every StorageMigrator of this reader is created from it.
	 */
	private StoreFactory storeFactory = null;

	/**
	 * The caller's stream, which must support mark; getMigratedInputStreamWithReset resets it to
	 * the mark set at the start of the data so each phase can scan the whole ZIP again.
	 */
	private InputStream zipFileInputStream = null;
	/**
	 * File path versions newer than the backup's own, passed to every MigratedZipInputStream; it
	 * is empty when the backup already has the newest version.
	 */
	private List<EBackupZipFileVersion> backupFileVersions = null;

	/**
	 * Storage system version read from the "Melnevo-Version" entry; every StorageMigrator built
	 * here migrates from this version.
	 */
	private EStorageSystemVersion sourceVersion = null;

	/**
	 * Index layer whose storage passes through the TransactionHandler, so everything imported
	 * reaches the real storage only when commitImportTransaction runs.
	 */
	private IndexLayer transactionalMigrationIndexLayer = null;

	/**
	 * Migrating view over the transactional layer's raw storage; global and project stores opened
	 * through it receive backup data in the source version and have it migrated.
	 */
	private StorageMigrator.SchemaAwareMigratedStorageSystemProvider migratorStorageSystemProvider = null;

	/**
	 * Decides through shouldImportStore which stores are imported, and is flushed after global
	 * data and after each project so batched migrations are written.
	 */
	private StorageMigrator storageMigrator = null;
	/**
	 * ZIP entry names listed in the "Encrypted-Stores" entry; importStore decrypts exactly these
	 * entries as a whole before importing them.
	 */
	private final Set<String> encryptedEntryNames = new HashSet<>();
	/**
	 * First candidate key whose decryption of the encrypted-store list yields the expected header
	 * line; it stays null when the backup has no "Encrypted-Stores" entry.
	 */
	private SecretKeySpec decryptionKey;

	/**
	 * Keeps only the parameters; all other fields are filled in by the private importBackupData
	 * and the methods it calls, in that order.
	 */
	public BackupReader(BackupReadingParameters parameters) {
		this.parameters = parameters;
	}

	/** Imports all data from the given ZIP file into the given index layer. */
	public static BackupImportStatus importBackupData(InputStream inputStream,
			BackupReadingParameters parameters) throws StorageException {
		// Starts with a fresh status using default import options and calls finish on it; the
		// overload that takes a status leaves finishing to its caller.
		BackupImportStatus status = importBackupData(inputStream, parameters,
				new BackupImportStatus(new BackupImportOptions()));
		status.finish();
		return status;
	}

	/** Imports all data from the given ZIP file into the given index layer with the given import status. */
	public static BackupImportStatus importBackupData(InputStream inputStream,
			BackupReadingParameters parameters, BackupImportStatus backupImportStatus) throws StorageException {
		// Each call uses a new reader, because the fields hold state for a single import.
		try {
			return new BackupReader(parameters).importBackupData(inputStream,
					backupImportStatus);
		} catch (IOException e) {
			// IOExceptions from ZIP reading, and the service errors performImport wraps in them,
			// reach callers as StorageException.
			throw new StorageException(e);
		}
	}

	/** Actual import code. */
	private BackupImportStatus importBackupData(InputStream inputStream, BackupImportStatus backupImportStatus)
			throws IOException, StorageException {

		// The ZIP is scanned from the beginning several times, so mark/reset is required; a plain
		// FileInputStream fails this check, while a BufferedInputStream passes but may have to
		// buffer the whole backup, since the mark limit is Integer.MAX_VALUE.
		CCSMAssert.isTrue(inputStream.markSupported(),
				"May only use with stream that supports marking!");

		// Both steps leave the stream at its start: extractVersion resets explicitly and
		// readEncryptedEntriesContent resets in a finally block.
		EBackupZipFileVersion filePathVersion = extractVersion(inputStream, backupImportStatus);
		prepareDecryption(inputStream);

		// The temporary stores for the import live in an "__import" directory below the configured
		// temporary data directory.
		File temporaryStorageDirectory = createTemporaryStorageDirectory(parameters);

		// The factory is stored in a field because setupImportTransaction, the migrators and
		// importExternalUploadIndex all create stores from it while performImport runs.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(
				storeFactory -> {
					this.storeFactory = storeFactory;
					performImport(inputStream, backupImportStatus, filePathVersion);
				},
				temporaryStorageDirectory);

		// The status passed in is filled in place and returned as the result.
		return backupImportStatus;
	}

	/**
	 * Because the {@link ZipArchiveInputStream} is stateful and cannot be re-initialized, we need to reset the actual
	 * data {@link InputStream} multiple times. This method takes care of that in a single location.
	 */
	private MigratedZipInputStream getMigratedInputStreamWithReset() throws IOException {
		// A ZipArchiveInputStream cannot be rewound, so every pass needs a new wrapper; because
		// all wrappers share one underlying stream, a wrapper from an earlier pass must not be
		// used after this call.
		zipFileInputStream.reset();
		return new MigratedZipInputStream(zipFileInputStream, backupFileVersions);
	}

	/**
	 * backupFileVersions and zipFileInputStream must be set before the first
	 * getMigratedInputStreamWithReset call, because the wrapper needs both.
	 */
	private void performImport(InputStream inputStream, BackupImportStatus backupImportStatus,
			EBackupZipFileVersion filePathVersion) throws IOException {

		backupFileVersions = getNewerBackupFileVersions(filePathVersion);
		this.zipFileInputStream = inputStream;

		// A missing or unknown version entry throws here, before any transaction or migrator
		// exists.
		sourceVersion = extractVersionEntry(getMigratedInputStreamWithReset());

		try {
			TransactionHandler transactionHandler = setupImportTransaction();
			runImport(backupImportStatus, transactionHandler);

		} catch (ServiceException | SolmeRioException e) {
			// Service and engine errors are wrapped so they reach the public overload, which turns
			// them into a StorageException; the transaction is then neither committed nor rolled
			// back here.
			throw new IOException(e);
		}

		// Sent through the live layer's broker after runImport returns, also when the global
		// import failed and was rolled back; it is not sent when an exception leaves runImport.
		SchedulerCommunicator.sendSchedulerCommand(parameters.getIndexLayer().getMessageBroker(),
				ESchedulerCommand.RELOAD, null);
	}

	/**
	 * The transaction handler wraps the live raw storage provider, an auto-encrypting provider
	 * wraps that, and a new IndexLayer with its own LocalMessageBroker and a cache provider built
	 * on it sits on top; the migrator then wraps this layer's raw provider.
	 */
	private TransactionHandler setupImportTransaction() throws StorageException {
		storageMigrator = new StorageMigrator(sourceVersion,
				storeFactory, StorageMigrationRegistry.MELNEVO_INSTANCE);
		// Reuses the live layer's storage cache provider and keeps pending data in stores from the
		// temporary factory.
		TransactionHandler transactionHandler = new TransactionHandler(parameters.getIndexLayer().getStorageCacheProvider(),
				storeFactory);

		LocalMessageBroker messageBroker = new LocalMessageBroker();
		transactionalMigrationIndexLayer = new IndexLayer(
				new AutoEncryptingStorageSystemProvider(transactionHandler
						.decorate(parameters.getIndexLayer().getRawStorageSystemProvider())),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// The migrator assigned here is the one that migratorStorageSystemProvider below is built
		// from and that the rest of the import uses.
		storageMigrator = new StorageMigrator(sourceVersion,
				storeFactory, StorageMigrationRegistry.MELNEVO_INSTANCE);
		migratorStorageSystemProvider = storageMigrator.decorate(
				transactionalMigrationIndexLayer.getRawStorageSystemProvider(),
				transactionalMigrationIndexLayer.getStorageCacheProvider());
		return transactionHandler;
	}

	/**
	 * Runs global data first, then projects, then the shadow mode option, and commits only when
	 * every step returned without an exception.
	 */
	private void runImport(BackupImportStatus backupImportStatus, TransactionHandler transactionHandler)

			throws IOException, ServiceException, SolmeRioException {
		backupImportStatus.info("Backup storage system version: " + sourceVersion);

		// When global data is not imported, the run goes straight to projects, and users, groups
		// and dashboard mappings are left alone.
		if (parameters.getBackupImportOptions().isImportGlobalData()) {
			if (importGlobalData(backupImportStatus)) {
				// Flushes batched migrations of the global storage before the dashboards, users
				// and groups written by the global import are read back from the transactional
				// layer.
				storageMigrator.flushBatchMigrationsForOpenStorageSystems();
				updateDashboardProjectMappings();

				// Users whose authenticator changed come back from the merge, and only their
				// imported session tokens are removed.
				Set<String> usersWithOutdatedAuthenticator = mergeGroupsForUsers();

				invalidateAuthenticationSessions(usersWithOutdatedAuthenticator);
				mergeUsersForGroups();
			} else {
				// Discards everything written so far, including global data that did import; no
				// project is created or imported after a global failure.
				transactionHandler.rollback();
				return;
			}
		}

		// The results of project creation and project store import both stay in the transaction
		// until the commit below.
		importProjects(backupImportStatus);
		setShadowMode();
		backupImportStatus.setStatusMessage("Committing results to storage system...");
		commitImportTransaction(transactionHandler);
	}

	private void commitImportTransaction(TransactionHandler transactionHandler) throws StorageException {
		// The lock comes from the parameters' lock provider under the fixed name
		// "ProjectDiscoveryHelperLock" and is held only for the commit; the finally block releases
		// it even when commit throws.
		Lock lock = parameters.getLockProvider().obtainLock("ProjectDiscoveryHelperLock");
		lock.lock();
		try {
			transactionHandler.commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Works on the SessionIndex of the transactional layer, so the tokens imported from the backup
	 * for these users are removed before the commit.
	 */
	private void invalidateAuthenticationSessions(Set<String> userNames) throws StorageException {
		SchemaAwareStorageSystem migratedStorageSystem = transactionalMigrationIndexLayer
				.openGlobalStorageSystem();
		SessionIndex userSessionIndex = migratedStorageSystem.openGlobalIndex(SessionIndex.class, null);
		userSessionIndex.removeTokensForUsers(userNames);
	}

	/**
	 * For every user present both in the backup and in the current system, the current group IDs
	 * are added to the backup user; for example, backup groups {g2} plus current {g1} gives {g1,
	 * g2}. Users only in the backup are left unchanged, and users only in the current system are
	 * not read at all.
	 */
	private Set<String> mergeGroupsForUsers() throws StorageException {
		SchemaAwareStorageSystem migratedStorageSystem = transactionalMigrationIndexLayer
				.openGlobalStorageSystem();
		UserIndex backupUserIndex = migratedStorageSystem.openGlobalIndex(UserIndex.class, null);
		SchemaAwareStorageSystem currentStorageSystem = parameters.getIndexLayer().openGlobalStorageSystem();
		UserIndex currentUserIndex = currentStorageSystem.openGlobalIndex(UserIndex.class, null);

		Set<String> usersWithOutdatedAuthenticator = new HashSet<>();
		Map<String, User> currentUsersAsMap = currentUserIndex.getAllEntries().toMap();
		List<User> usersToUpdate = new ArrayList<>();
		for (Pair<String, User> userInBackup : backupUserIndex.getAllEntries()) {
			User backupUser = userInBackup.getSecond();
			User existingUser = currentUsersAsMap.get(userInBackup.getFirst());
			// A backup user without a current counterpart keeps its groups and its sessions.
			if (existingUser == null) {
				continue;
			}
			if (!Objects.equals(existingUser.getAuthenticator(),
					backupUser.getAuthenticator())
					|| "HashedStored".equals(existingUser.getAuthenticator())) {
				// A changed authenticator, as well as the "HashedStored" authenticator, is
				// treated like a changed password, so the session tokens of that user are
				// invalidated.
				usersWithOutdatedAuthenticator.add(existingUser.getUsername());
			}

			// merge the groups of the existing user into the user from the backup
			if (backupUser.addGroupIds(existingUser.getGroupIds())) {
				// Only users whose group set actually grew are written back, because addGroupIds
				// returns false when nothing new was added.
				usersToUpdate.add(backupUser);
			}
		}
		// Writes the changed users into the backup-side index, skipping the user limit check and
		// notifying through the live layer's broker.
		backupUserIndex.setUsersWithoutUserLimitCheck(usersToUpdate, parameters.getIndexLayer().getMessageBroker());

		// The returned names come from the current users, which match the backup users by the map
		// key.
		return usersWithOutdatedAuthenticator;
	}

	/**
	 * Same merge as for users but in the other direction: each backup group that also exists now
	 * gains the current member names; for example, backup {alice} plus current {bob} gives {alice,
	 * bob}, and unchanged groups are not rewritten.
	 */
	private void mergeUsersForGroups() throws StorageException {
		SchemaAwareStorageSystem migratedStorageSystem = transactionalMigrationIndexLayer
				.openGlobalStorageSystem();
		UserGroupIndex backupGroupIndex = migratedStorageSystem.openGlobalIndex(UserGroupIndex.class, null);
		SchemaAwareStorageSystem currentStorageSystem = parameters.getIndexLayer().openGlobalStorageSystem();
		UserGroupIndex currentGroupIndex = currentStorageSystem.openGlobalIndex(UserGroupIndex.class, null);

		Map<String, UserGroup> currentUserGroupsAsMap = currentGroupIndex.getAllEntries().toMap();
		for (Pair<String, UserGroup> groupInBackup : backupGroupIndex.getAllEntries()) {
			UserGroup backupGroup = groupInBackup.getSecond();
			UserGroup currentGroup = currentUserGroupsAsMap.get(groupInBackup.getFirst());
			if (currentGroup != null && backupGroup.addUserNames(currentGroup.getUserNames())) {
				backupGroupIndex.setGroup(backupGroup);
			}
		}
	}

	/**
	 * Sets the shadow mode option in the imported data, either enabled or copied from the current configuration.
	 */
	private void setShadowMode() throws StorageException {
		// Whatever the backup held for "ts.shadow-mode" is replaced, because the chosen option is
		// written into the transactional layer after all imports.
		ShadowModeOption shadowModeOption;
		if (parameters.getBackupImportOptions().isEnableShadowMode()) {
			shadowModeOption = new ShadowModeOption();
			shadowModeOption.enabled = true;
		} else {
			// copy value from current configuration
			ServerOptionIndex serverOptionIndex = parameters.getIndexLayer()
					.openGlobalIndex(ServerOptionIndex.class);
			// Read from the live index layer, not from the imported data, so the running server's
			// setting carries over.
			shadowModeOption = ServerOptionRegistry.getInstance().getServerOption(
					"ts.shadow-mode",
					ShadowModeOption.class,
					serverOptionIndex);
		}
		ServerOptionIndex serverOptionIndex = transactionalMigrationIndexLayer
				.openGlobalIndex(ServerOptionIndex.class);
		// Written through the transactional layer, so it takes effect together with the imported
		// data at commit time.
		ServerOptionRegistry.getInstance().putOption(
				"server",
				"ts.shadow-mode",
				null, shadowModeOption,
				serverOptionIndex);
	}

	/**
	 * Reads the file path version of the backup ZIP file and resets the stream afterwards.
	 *
	 * @return the file path version, {@link EBackupZipFileVersion#FILE_VERSION_V1} if the backup has no version entry.
	 */
	private static EBackupZipFileVersion extractVersion(InputStream inputStream,
			BackupImportStatus backupImportStatus) throws IOException {

		// mark the position inside the stream in order to be able to "restart" reading
		// from the beginning
		inputStream.mark(Integer.MAX_VALUE);

		// The temporary ZipArchiveInputStream is discarded; the reset below returns to the mark
		// set above, which is the start of the data.
		EBackupZipFileVersion filePathVersion = extractFilePathVersionEntry(
				new ZipArchiveInputStream(inputStream));
		backupImportStatus.info("Backup file version: " + filePathVersion);

		inputStream.reset();
		return filePathVersion;
	}

	/**
	 * Tries every known key on the "Encrypted-Stores" entry; the first key whose plaintext starts
	 * with the header line wins. For example, plaintext "Following stores have been encrypted:\n
	 * users\n p1/findings" gives the entry names "users" and "p1/findings" once the header is
	 * removed and the lines are trimmed.
	 */
	private void prepareDecryption(InputStream inputStream) throws IOException {
		byte[] entryNameContent = readEncryptedEntriesContent(inputStream);
		// Without that entry, decryptionKey stays null and encryptedEntryNames stays empty.
		if (entryNameContent == null) {
			// not an encrypted backup
			return;
		}
		for (SecretKeySpec keyCandidate : EncryptedStorageHandler.getAllKeys()) {
			try {
				String content = StringUtils
						.bytesToString(EncryptedStorageHandler.decrypt(entryNameContent, keyCandidate));

				if (content != null && content.startsWith("Following stores have been encrypted:")) {
					decryptionKey = keyCandidate;
					List<String> lines = StringUtils.splitLinesAsList(content);
					lines.remove(0);
					encryptedEntryNames.addAll(CollectionUtils.map(lines, String::trim));
					return;
				}
			} catch (StorageException e) {
				// A key that fails to decrypt only gets a debug log, and the loop moves on to the
				// next candidate.
				LOGGER.debug(e);
			}
		}
		// Reached when no key, or no key's plaintext, matches the header, which aborts the import
		// before any temporary storage is created.
		throw new IOException("No key found that could decrypt the backup!");
	}

	/**
	 * Marks at the current position, which is the stream start after extractVersion, and resets in
	 * finally, so the stream is rewound whether the entry is found, missing or unreadable.
	 */
	private static byte[] readEncryptedEntriesContent(InputStream inputStream) throws IOException {
		inputStream.mark(Integer.MAX_VALUE);
		try {
			ZipArchiveInputStream zis = new ZipArchiveInputStream(inputStream);
			ZipArchiveEntry entry;
			while ((entry = zis.getNextZipEntry()) != null) {
				if (entry.getName().equals("Encrypted-Stores")) {
					return FileSystemUtils.readStreamBinary(zis);
				}
			}
			return null;
		} finally {
			inputStream.reset();
		}
	}

	/** Creates a temporary directory for the stores used during the import. */
	private static File createTemporaryStorageDirectory(BackupReadingParameters parameters) throws IOException {
		return StoreFactory.createTemporaryStorageDirectory(parameters.getTempDataStorageDirectory(), "__import");
	}

	/**
	 * Returns all constants declared after the given one, in declaration order; with three
	 * constants and the backup at the first, the result holds the second and the third, and for
	 * the last constant it is empty.
	 */
	private static List<EBackupZipFileVersion> getNewerBackupFileVersions(
			EBackupZipFileVersion backupZipFileVersion) {
		EBackupZipFileVersion[] versions = EBackupZipFileVersion.values();

		List<EBackupZipFileVersion> newerVersions = new ArrayList<>();

		int currentVersionIndex = backupZipFileVersion.ordinal() + 1;
		while (currentVersionIndex < versions.length) {
			newerVersions.add(versions[currentVersionIndex++]);
		}

		return newerVersions;
	}

	/** Imports the globally stored data and returns whether this succeeded. */
	private boolean importGlobalData(BackupImportStatus backupImportStatus) throws IOException, ServiceException,
			SolmeRioException {

		// Global steps report to a single progress entry named "Global Data", alongside the
		// per-project entries.
		BackupImportStatus.ImportProgress progress = backupImportStatus.getOrCreateProjectStatus(
				"Global Data");

		progress.setStatusMessage("Importing custom findings and metrics");
		// Each step needs its own freshly reset stream, because every step scans the whole ZIP
		// once.
		importCustomFindingsAndMetrics(getMigratedInputStreamWithReset());
		// The global storage system from the migrating provider is opened with an empty
		// MigrationContext, since global stores need no project configuration.
		importGlobalBackupData(getMigratedInputStreamWithReset(),
				migratorStorageSystemProvider
						.openGlobalStorageSystem(
								new IStorageMigrator.MigrationContext()),
				progress);

		progress.setStatusMessage("Importing analysis profiles");
		importAnalysisProfiles(getMigratedInputStreamWithReset(), progress);

		progress.setStatusMessage("Importing threshold configurations");
		importThresholdConfigurations(getMigratedInputStreamWithReset());

		// Only a FAILURE status left on the progress by the steps above gives false; exceptions
		// from the steps propagate instead of reaching this check.
		if (progress.getStatus() == EBackupStatus.FAILURE) {
			progress.setStatusMessage("Import failed");
			return false;
		} else {
			progress.setStatusMessage("Import completed");
			progress.setStatus(EBackupStatus.SUCCESS);
			return true;
		}
	}

	/**
	 * Writes go to the transactional layer directly, not through the migrating provider. A single
	 * pass checks the metrics entry by its exact name and compares every other entry against each
	 * tool's descriptions and groups paths.
	 */
	private void importCustomFindingsAndMetrics(MigratedZipInputStream zis) throws InternalServiceException,
			SolmeRioException {

		try {
			SchemaAwareStorageSystem globalStorageSystem = transactionalMigrationIndexLayer
					.openGlobalStorageSystem();
			ExternalFindingsGroupDescriptionIndex externalFindingsIndex = globalStorageSystem.openGlobalIndex(
					ExternalFindingsGroupDescriptionIndex.class, null);
			ExternalMetricsDescriptionIndex externalMetricsIndex = globalStorageSystem.openGlobalIndex(
					ExternalMetricsDescriptionIndex.class, null);

			ZipArchiveEntry entry;
			while ((entry = zis.getNextZipEntry()) != null) {
				String entryName = entry.getName();
				if (entryName.equals("custom-external-metrics/metric-entries.json")) {
					importExternalMetrics(externalMetricsIndex, zis);
				} else {
					importFindingsForAnalysisTools(externalFindingsIndex, zis, entryName);
				}
			}

		} catch (IOException e) {
			// Turns ZIP read errors into a service error that names the backup format.
			throw new InternalServiceException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
	}

	private static void importExternalMetrics(ExternalMetricsDescriptionIndex externalMetricsIndex,
			MigratedZipInputStream zis) throws SolmeRioException, IOException {
		// The entry bytes are decoded with the platform default charset and parsed as a JSON
		// array; putMetrics receives all entries at once.
		List<MetricSchemaChangeEntry> metrics = Arrays.asList(
				JsonUtils.deserializeFromJson(new String(FileSystemUtils.readStreamBinary(zis)),
						MetricSchemaChangeEntry[].class));
		externalMetricsIndex.putMetrics(metrics);
	}

	private static void importFindingsForAnalysisTools(ExternalFindingsGroupDescriptionIndex index,
			MigratedZipInputStream zis, String entryName) throws IOException,
			SolmeRioException {
		// An entry matching no tool's paths is skipped without reading its bytes; at most one tool
		// can match, because each tool name gives a distinct path.
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			boolean isDescription = entryName.equals(getExternalFindingDescriptionsPath(analysisTool));
			boolean isGroup = entryName.equals(getExternalFindingGroupsPath(analysisTool));
			if (isDescription) {
				List<ExternalFindingsDescription> descriptions = Arrays.asList(JsonUtils.deserializeFromJson(
						new String(FileSystemUtils.readStreamBinary(zis)), ExternalFindingsDescription[].class));
				index.storeDescriptions(descriptions, analysisTool);
			} else if (isGroup) {
				List<ExternalAnalysisGroup> groups = Arrays.asList(
						JsonUtils.deserializeFromJson(new String(FileSystemUtils.readStreamBinary(zis)),
								ExternalAnalysisGroup[].class));
				index.storeGroups(groups, analysisTool);
			}
		}
	}

	/**
	 * Handles entries under "__analysis_profiles/" only; profiles that fail are logged on the
	 * progress and left out, without stopping the import.
	 */
	private void importAnalysisProfiles(MigratedZipInputStream zis,
			BackupImportStatus.ImportProgress progress) throws StorageException, IOException, ServiceException {

		SchemaAwareStorageSystem globalStorageSystem = transactionalMigrationIndexLayer
				.openGlobalStorageSystem();
		AnalysisProfileIndex analysisProfileIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileIndex.class);
		importXmlConfigurationEntries(zis, "__analysis_profiles/",
				(fileName,
				 data) -> importAnalysisProfile(globalStorageSystem, parameters.getSpecificationLoader(),
						progress,
						analysisProfileIndex, data, fileName));
	}

	/**
	 * Builds the profile from the XML bytes, then synchronizes its analysis groups with a
	 * configuration template made from the profile's languages and tools, and logs every
	 * unconfigured check per group. A null profile, or a ProjectConfigurationException or
	 * ServiceException, gives null, which importXmlConfigurationEntries drops.
	 */
	private static AnalysisProfile importAnalysisProfile(SchemaAwareStorageSystem globalStorageSystem,
			SpecificationLoader specificationLoader, BackupImportStatus.ImportProgress progress,
			AnalysisProfileIndex analysisProfileIndex, byte[] data, String fileName) {
		try {
			AnalysisProfile analysisProfile = AnalysisProfileUtils.createAnalysisProfile(data,
					analysisProfileIndex,
					specificationLoader,
					globalStorageSystem);

			if (analysisProfile == null) {
				return null;
			}
			ConfigurationTemplate template = ConfigRegistry.getInstance()
					.createConfigurationTemplate(analysisProfile.getLanguages(),
							analysisProfile.getTools(),
							globalStorageSystem);
			AnalysisProfileUtils.synchronizeAnalysisGroups(template, analysisProfile,
					globalStorageSystem);

			for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
				for (String check : analysisGroupDescriptor.getUnconfiguredChecks()) {
					progress.logUnconfiguredCheck(analysisProfile.getName(), check);
				}
			}

			return analysisProfile;
		} catch (ProjectConfigurationException | ServiceException e) {
			// Logging the error here keeps it from reaching importXmlConfigurationEntries, which
			// would otherwise rethrow it and abort the import.
			progress
					.logError("Error importing configuration '" + fileName + "': " + e.getMessage());
			return null;
		}
	}

	/**
	 * Stores every threshold configuration from the backup first and validates them only
	 * afterwards, so validation sees the complete imported set in the index.
	 */
	private void importThresholdConfigurations(MigratedZipInputStream zis)
			throws StorageException, IOException, ServiceException {
		SchemaAwareStorageSystem globalStorageSystem = transactionalMigrationIndexLayer
				.openGlobalStorageSystem();
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);

		SpecificationLoader specificationLoader = parameters.getSpecificationLoader();

		List<MetricThresholdConfiguration> configurationsToValidate = importXmlConfigurationEntries(
				zis, "__threshold_configurations/",
				(fileName,
				 data) -> storeThresholdConfigurationWithoutValidation(specificationLoader,
						metricThresholdConfigurationIndex, data, globalStorageSystem));

		try {
			validateConfigurationsAfterImport(specificationLoader, metricThresholdConfigurationIndex,
					configurationsToValidate, globalStorageSystem);
		} catch (MetricThresholdConfigurationException e) {
			// A single invalid configuration aborts the global import with a service error, so the
			// transaction is not committed.
			throw new InternalServiceException(
					"Configuration is invalid: " + e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds dashboard-to-project mappings from the imported dashboards. Names starting with
	 * "#_HEAD_#", names containing "/DELETE" and null descriptors are skipped; for example, a
	 * dashboard "team/overview" referring to projects p1 and p2 adds team/overview → {p1, p2}.
	 */
	private void updateDashboardProjectMappings() {
		String currentDasboard = null;
		try {
			SchemaAwareStorageSystem globalStorageSystem = transactionalMigrationIndexLayer
					.openGlobalStorageSystem();
			DashboardIndex dashboardIndex = globalStorageSystem.openGlobalIndex(DashboardIndex.class, null);

			SetMap<String, String> dashboardWithProjects = new SetMap<>();
			ProjectDashboardsMappingIndex projectDashboardsMappingIndex = globalStorageSystem
					.openGlobalIndex(ProjectDashboardsMappingIndex.class, null);

			for (Pair<String, DashboardDescriptor> nameAndDashboard : dashboardIndex.getAllDashboards()) {
				currentDasboard = nameAndDashboard.getFirst();
				if (!currentDasboard.startsWith("#_HEAD_#")
						&& !currentDasboard.contains("/DELETE") &&
						nameAndDashboard.getSecond() != null) {

					Set<String> projectsInDashboard = DashboardUtils
							.extractProjectNamesFromDashboard(nameAndDashboard.getSecond().descriptorJSON);
					dashboardWithProjects.addAll(currentDasboard, projectsInDashboard);
				}
			}
			projectDashboardsMappingIndex.addProjectDashboardMappings(dashboardWithProjects);
		} catch (StorageException e) {
			// A storage error is only logged, with the dashboard being processed (null if the
			// failure came before the loop), and the import continues.
			LOGGER.error("Error updating mappings of dashboard " + currentDasboard
					+ ". Project(s) of this dashboard may be incomplete.", e);
		}
	}

	private static MetricThresholdConfiguration storeThresholdConfigurationWithoutValidation(
			SpecificationLoader specificationLoader,
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex, byte[] data,
			SchemaAwareStorageSystem globalStorageSystem) throws ServiceException {
		// Passes null and false to the utility; the stored configuration is returned so
		// validateConfigurationsAfterImport can check it later.
		return MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data,
				metricThresholdConfigurationIndex, specificationLoader, null, false, globalStorageSystem);
	}

	private static void validateConfigurationsAfterImport(SpecificationLoader specificationLoader,
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			List<MetricThresholdConfiguration> configurationsToValidate,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, InternalServiceException, MetricThresholdConfigurationException {
		// Stops at the first configuration that fails validation, so the later ones are not
		// checked.
		for (MetricThresholdConfiguration thresholdConfiguration : configurationsToValidate) {
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(thresholdConfiguration,
					specificationLoader, metricThresholdConfigurationIndex, globalStorageSystem);
		}
	}

	/**
	 * @param storeEntryFunction - function to process the configuration entry. First argument is the configuration
	 *                           name, the second one the XML representation and the result is the saved configuration
	 *                           instance.
	 * @return List of all imported configuration instances
	 */
	private static <T> List<T> importXmlConfigurationEntries(MigratedZipInputStream zis,
			String folderPrefix,
			CollectionUtils.BiFunctionWithException<String, byte[], T, ServiceException> storeEntryFunction)
			throws IOException, ServiceException {
		// Skips entries outside the folder prefix, directories and system files. The name passed
		// on has the prefix stripped, for example "__analysis_profiles/Java.xml" becomes
		// "Java.xml", and a deeper path like "__analysis_profiles/a/b.xml" becomes "a/b.xml".
		List<T> result = new ArrayList<>();
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			String storeName = entry.getName();
			if (!storeName.startsWith(folderPrefix) || entry.isDirectory() || isSystemFileEntry(storeName)) {
				continue;
			}

			byte[] data = FileSystemUtils.readStreamBinary(zis);
			String fileName = StringUtils.stripPrefix(storeName, folderPrefix);
			try {
				T storeEntry = storeEntryFunction.apply(fileName, data);
				// A null result means the entry was skipped or already logged, so it is left out
				// of the list.
				if (storeEntry != null) {
					result.add(storeEntry);
				}
			} catch (ServiceException e) {
				// Wraps any ServiceException with the file name, which ends the whole pass.
				throw new InternalServiceException(
						"Error importing configuration '" + fileName + "': " + e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Reads the version entry.
	 *
	 * @throws IOException if missing or unknown/unsupported.
	 */
	public static EStorageSystemVersion extractVersionEntry(ZipArchiveInputStream zis) throws IOException {
		// EnumUtils.valueOf returns null for an unknown name, which the check below turns into an
		// IOException, just as a missing entry is.
		String versionString = ZipFileUtils.extractEntryAsString(zis, "Melnevo-Version");
		if (versionString == null) {
			throw new IOException("Missing version entry!");
		}

		EStorageSystemVersion version = EnumUtils.valueOf(EStorageSystemVersion.class, versionString);
		if (version == null) {
			throw new IOException("Unknown/unsupported version: " + versionString);
		}

		return version;
	}

	private static EBackupZipFileVersion extractFilePathVersionEntry(ZipArchiveInputStream zis)
			throws IOException {
		// Unlike the storage version, a missing file path version is tolerated, while an unknown
		// value still throws.
		String versionString = ZipFileUtils.extractEntryAsString(zis, "Backup-Zip-File-Version");

		// backwards compatibility for backups that did not have this entry yet
		if (versionString == null) {
			return EBackupZipFileVersion.FILE_VERSION_V1;
		}

		EBackupZipFileVersion version = EnumUtils.valueOf(EBackupZipFileVersion.class, versionString);
		if (version == null) {
			throw new IOException("Unknown/unsupported file path version: " + versionString);
		}

		return version;
	}

	/**
	 * Imports all top level store files of the backup into the given global storage system.
	 */
	private void importGlobalBackupData(MigratedZipInputStream zis,
			SchemaAwareStorageSystem migratingGlobalStorageSystem, BackupImportStatus.ImportProgress progress)
			throws IOException, StorageException, ServiceException {

		ZipArchiveEntry entry;
		// Only top-level store files are imported; the entry name doubles as the store name
		// because such entries have no folder part.
		while ((entry = zis.getNextZipEntry()) != null) {
			String storeName = entry.getName();
			if (!isStoreFile(storeName)) {
				continue;
			}

			progress.setStatusMessage("Importing " + storeName);
			importGlobalStore(zis, entry.getName(), storeName, migratingGlobalStorageSystem);
		}
	}

	/** Whether the given path is one of the global store files. */
	private static boolean isStoreFile(String pathInsideZipFile) {
		// All top level files except the metadata entries and the external finding
		// files are treated as store files.
		return pathInsideZipFile.indexOf('/') == -1 &&
				!pathInsideZipFile.startsWith(".") &&
				!"Melnevo-Version".equals(pathInsideZipFile) &&
				!"Backup-Zip-File-Version".equals(pathInsideZipFile) &&
				!"Encrypted-Stores".equals(pathInsideZipFile) &&
				!pathInsideZipFile.endsWith(FINDINGS_FILE_PATH_SUFFIX) &&
				!pathInsideZipFile.endsWith(GROUPS_FILE_PATH_SUFFIX);
	}

	/** Imports a single global store. */
	private void importGlobalStore(MigratedZipInputStream zis, String zipEntryName, String storeName,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, IOException, ServiceException {

		// Stores the migrator excludes are skipped without any log.
		if (!storageMigrator.shouldImportStore(storeName)) {
			return;
		}

		// A global store in the backup that the current schema does not know aborts the import,
		// whereas an unknown project store is only logged in importProjectStore.
		if (!globalStorageSystem.hasIndex(storeName)) {
			throw new InternalServiceException("Store '" + storeName + "' from backup not configured");
		}
		IStore targetStore = globalStorageSystem.openStore(storeName);
		importStore(zis, zipEntryName, targetStore);
	}

	/** Imports data for projects contained in the given zip file. */
	private void importProjects(BackupImportStatus backupImportStatus)
			throws IOException, StorageException, ServiceException {
		// Without project creation, stores are imported only into projects that already exist,
		// because importProjectBackupData skips names that have no project.
		if (parameters.getBackupImportOptions().isCreateProjects()) {
			createProjectsFromBackup(getMigratedInputStreamWithReset(),
					transactionalMigrationIndexLayer, parameters, backupImportStatus);
		}

		importProjectBackupData(backupImportStatus);
	}

	/** Scans for project configurations in the ZIP file and creates the projects. */
	private static void createProjectsFromBackup(MigratedZipInputStream zis,
			IndexLayer indexLayer, BackupReadingParameters parameters,
			BackupImportStatus backupImportStatus) throws IOException, StorageException {
		// Project configurations are gathered in one pass over the ZIP before any project is
		// created.
		List<ProjectConfiguration> projectConfigurations = getProjectConfigurations(zis, backupImportStatus);

		// Create projects in two passes, first all projects without parents, then all with
		// parents, which ensures parent projects are already there.
		List<ProjectConfiguration> projectsWithoutParent = CollectionUtils.filter(projectConfigurations,
				projectConfiguration -> projectConfiguration.getParentProjectId() == null);
		List<ProjectConfiguration> projectsWithParent = CollectionUtils.filter(projectConfigurations,
				projectConfiguration -> projectConfiguration.getParentProjectId() != null);
		createProjects(projectsWithoutParent, indexLayer, parameters, backupImportStatus);
		createProjects(projectsWithParent, indexLayer, parameters, backupImportStatus);

		backupImportStatus.info(
				"Imported " + projectConfigurations.size() + StringUtils.pluralize(" project",
						projectConfigurations.size()));
	}

	/** Scans zip file for Project-Config files. */
	private static List<ProjectConfiguration> getProjectConfigurations(MigratedZipInputStream zis,
			BackupImportStatus backupImportStatus) throws IOException {
		List<ProjectConfiguration> projectConfigurations = new ArrayList<>();
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			// Entries ending in "/Project-Config" under a global data prefix are not project
			// configurations and are skipped.
			if (!isGlobalDataPath(entry.getName()) && entry.getName().endsWith(PROJECT_CONFIG_SUFFIX)) {
				byte[] data = FileSystemUtils.readStreamBinary(zis);
				// Parses the XML through the version container, using the current project
				// configuration version as the target.
				ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(data,
						ProjectConfiguration.class,
						EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
				// Progress is keyed by the ID from the configuration, not by the folder name.
				BackupImportStatus.ImportProgress projectStatus = backupImportStatus
						.getOrCreateProjectStatus(projectConfiguration.getId());

				// ${PROJECT_NAME}/Project-Config
				String[] parts = entry.getName().split("/");
				// Example: "p1/Project-Config" containing ID "p2" logs an error on p2's progress
				// and is not created.
				if (!parts[0].equals(projectConfiguration.getId())) {
					projectStatus.logError("Project ID in Project-Config (" + projectConfiguration.getId()
							+ ") does not match folder name (" + parts[0] + ")");
					continue;
				}

				projectConfigurations.add(projectConfiguration);
			}
		}
		return projectConfigurations;
	}

	/** Creates the given projects. */
	private static void createProjects(List<ProjectConfiguration> projectConfigurations, IndexLayer indexLayer,
			BackupReadingParameters parameters, BackupImportStatus backupImportStatus) throws StorageException {
		for (ProjectConfiguration projectConfiguration : projectConfigurations) {
			BackupImportStatus.ImportProgress projectStatus = backupImportStatus
					.getOrCreateProjectStatus(projectConfiguration.getId());
			try {
				// Each project is created through the transactional layer, with validation unless
				// skipValidation is set, and with the BACKUP initialization reason.
				new ProjectCreator(indexLayer,
						parameters.getSpecificationLoader(),
						Optional.empty(),
						ConfigurationInitializationContext.EInitializationReason.BACKUP)
						.createProject(projectConfiguration,
								!parameters.getBackupImportOptions().isSkipValidation(), false);
				backupImportStatus.addImportedProject(projectConfiguration.getId());
				projectStatus.setStatusMessage("Project created, waiting for data import");
			} catch (ProjectConfigurationException | TriggerCompilationException e) {
				// A failing project is logged on its progress and on the logger, and the remaining
				// projects are still created.
				projectStatus.logError(e.getMessage());
				LOGGER.error("Exception during project creation.", e);
			}
		}
	}

	/**
	 * Imports backup for a set of projects.
	 */
	private void importProjectBackupData(BackupImportStatus backupImportStatus)
			throws IOException, StorageException, ServiceException {

		// Names come from one pass, then each project scans the ZIP again, so three projects mean
		// four passes; the HashSet gives no fixed project order.
		MigratedZipInputStream zis = getMigratedInputStreamWithReset();
		for (String projectName : getProjectNames(zis)) {
			BackupImportStatus.ImportProgress progress = backupImportStatus.getOrCreateProjectStatus(projectName);
			ProjectIndex projectIndex = transactionalMigrationIndexLayer.openProjectIndex();
			// Checked against the transactional layer, so projects created earlier in this import
			// count as existing.
			if (projectIndex.getProjectWithoutAliasResolution(projectName) == null) {
				LOGGER.error("Ignored store for non-existing project " + projectName);
				continue;
			}
			importStoresForProject(projectName, progress);
		}
	}

	/**
	 * Imports backup for a single project
	 */
	private void importStoresForProject(String projectId, BackupImportStatus.ImportProgress progress)
			throws IOException, InternalServiceException, StorageException {

		// A project whose progress already shows FAILURE, for example after a failed creation,
		// receives no store data.
		if (progress.getStatus() == EBackupStatus.FAILURE) {
			return;
		}

		// The context carries the project's configuration from the meta index; getMigrationContext
		// asserts that it is present.
		IStorageMigrator.MigrationContext migrationContext = getMigrationContext(projectId);
		SchemaAwareStorageSystem migratingProjectStorageSystem = migratorStorageSystemProvider
				.openProjectStorageSystem(projectId, migrationContext);

		MigratedZipInputStream zis = getMigratedInputStreamWithReset();

		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			Optional<Pair<String, String>> maybeProjectAndStoreName = getProjectAndStoreName(entry);
			if (!maybeProjectAndStoreName.isPresent()) {
				continue;
			}
			Pair<String, String> projectAndStoreName = maybeProjectAndStoreName.get();

			String projectNameFromEntry = projectAndStoreName.getFirst();
			String storeNameFromEntry = projectAndStoreName.getSecond();
			// Entries of other projects and stores excluded by the migrator are passed over
			// without reading.
			if (projectId.equals(projectNameFromEntry) && storageMigrator.shouldImportStore(storeNameFromEntry)) {
				progress.setStatusMessage("Importing store " + storeNameFromEntry + " ...");
				importProjectStore(zis, entry.getName(), projectNameFromEntry, storeNameFromEntry,
						migratingProjectStorageSystem, migrationContext);
			}
		}

		// Writes out the migrations batched for this project before it is marked as successful.
		storageMigrator.flushBatchMigrationsForOpenStorageSystems();

		progress.setStatusMessage("Import completed");
		progress.setStatus(EBackupStatus.SUCCESS);
	}

	/**
	 * Reads the ProjectConfiguration from the project's MetaIndex in the transactional layer, so
	 * it must have been created or imported before the stores of that project are imported.
	 */
	private IStorageMigrator.MigrationContext getMigrationContext(String projectId) throws StorageException {
		MetaIndex projectMetaIndex = transactionalMigrationIndexLayer
				.openProjectStorageSystem(projectId)
				.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		CCSMAssert.isNotNull(projectConfiguration,
				() -> "Project configuration for project not created before import of project stores: " + projectId);

		IStorageMigrator.MigrationContext migrationContext = new IStorageMigrator.MigrationContext();
		migrationContext.add(projectConfiguration);
		return migrationContext;
	}

	/**
	 * Collects every distinct project folder that holds store entries; the path check in
	 * getProjectAndStoreName can throw during this scan and abort the import.
	 */
	private static Set<String> getProjectNames(MigratedZipInputStream zis)
			throws InternalServiceException, IOException {
		Set<String> result = new HashSet<>();
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			getProjectAndStoreName(entry).ifPresent(projectAndStoreName -> result
					.add(projectAndStoreName.getFirst()));
		}
		return result;
	}

	/**
	 * Maps an entry to project and store, for example "p1/findings" → ("p1", "findings").
	 * Top-level files, Project-Config entries, global data paths, system files and custom findings
	 * or metrics folders give empty, and a deeper path such as "p1/a/b" throws.
	 */
	private static Optional<Pair<String, String>> getProjectAndStoreName(
			ZipArchiveEntry entry)
			throws InternalServiceException {
		if (entry.isDirectory()) {
			return Optional.empty();
		}
		String entryName = entry.getName();
		if (entryName.indexOf('/') == -1 || entryName.endsWith(PROJECT_CONFIG_SUFFIX)
				|| isGlobalDataPath(entryName)) {
			return Optional.empty();
		}
		if (isSystemFileEntry(entryName) || entryName.startsWith(CUSTOM_FINDINGS_FOLDER)
				|| entryName.startsWith("custom-external-metrics")) {
			return Optional.empty();
		}
		String[] parts = entryName.split("/");
		if (parts.length != 2) {
			throw new InternalServiceException("Expected 2 parts in path of project store in backup: " + entryName);
		}
		return Optional.of(new Pair<>(parts[0], parts[1]));
	}

	/** Whether the given path is the prefix for global data. */
	private static boolean isGlobalDataPath(String zipEntryName) {
		// The prefixes come from BackupWriter, so reader and writer agree on which folders hold
		// global data.
		return StringUtils.startsWithOneOf(zipEntryName, BackupWriter.GLOBAL_DATA_PREFIXES);
	}

	/** Whether the given path is one of the system files. */
	private static boolean isSystemFileEntry(String entryName) {
		// Covers macOS archive metadata folders, Finder ".DS_Store" files and names ending in "~".
		return entryName.startsWith("__MACOSX") || entryName.endsWith(".DS_Store") || entryName.endsWith("~");
	}

	/**
	 * Imports a single store of a project from the current ZIP entry.
	 *
	 * @param projectName                     name of the project the store is imported for
	 * @param storeName                       the name of the store within the backup
	 * @param migrationContext                the migration context of the project
	 * @param migratingProjectStorageSystem   the migrating storage system of the project
	 */
	private void importProjectStore(MigratedZipInputStream zis, String zipEntryName, String projectName,
			String storeName, SchemaAwareStorageSystem migratingProjectStorageSystem,
			IStorageMigrator.MigrationContext migrationContext) throws StorageException, IOException {

		// A project store unknown to the current schema is only logged and skipped, which lets
		// backups with retired stores still import.
		if (!migratingProjectStorageSystem.hasIndex(storeName)) {
			LOGGER.error("Ignored store " + storeName + " (not configured in project " + projectName + ")");
		} else {
			// On incremental updates (no project creation), stores ending in
			// "git-repository-infos" are kept as they are in the existing project.
			if (!parameters.getBackupImportOptions().isCreateProjects()
					&& isStoreIgnoredForIncrementalUpdate(storeName)) {
				// only import iff this is not an incremental update
				LOGGER.info("Ignored store " + storeName +
						" as this is only imported when project does not yet exist.");
				return;
			}

			// Upload stores receive the transactional project storage system, not the migrating
			// one, because importExternalUploadIndex sets up its own migrator.
			if (isExternalUploadStore(storeName)) {
				importExternalUploadIndex(zis, zipEntryName, projectName, storeName,
						transactionalMigrationIndexLayer.openProjectStorageSystem(projectName),
						migrationContext);
			} else {
				IStore targetStore = migratingProjectStorageSystem.openStore(storeName);
				importStore(zis, zipEntryName, targetStore);
			}
		}
	}

	private static boolean isStoreIgnoredForIncrementalUpdate(String storeName) {
		return storeName.endsWith("git-repository-infos");
	}

	private void importStore(MigratedZipInputStream zis, String zipEntryName, IStore store)
			throws StorageException, IOException {
		// Entries named in the encrypted list are decrypted without the heuristic check.
		if (encryptedEntryNames.contains(zipEntryName)) {
			importEncryptedStore(zis, store);
		} else {
			// The BufferedInputStream provides mark/reset on the entry stream, and din reads
			// through it so the peeked bytes are read again afterwards.
			BufferedInputStream in = new BufferedInputStream(zis);
			DataInputStream din = new DataInputStream(in);
			// Unlisted entries are checked with a heuristic, so encrypted data is recognised even
			// when it is missing from the list.
			if (isLikelyEncrypted(in, din)) {
				importEncryptedStore(in, store);
			} else {
				StorageUtils.importStore(store, din);
			}
		}
	}

	/**
	 * Peeks at the first four bytes as a big-endian int; mark(5) leaves room for them. A value of
	 * 16 or -1 counts as plain, while 16777216 or more, or -2 and below, counts as encrypted. An
	 * entry shorter than four bytes makes readInt throw EOFException.
	 */
	private static boolean isLikelyEncrypted(BufferedInputStream in, DataInputStream din)
			throws IOException {
		in.mark(5);
		int firstKeySize = din.readInt();
		in.reset();
		// Heuristic: a first key size outside of the plausible range indicates
		// encrypted content.
		return firstKeySize >= 16777216
				|| firstKeySize < -1;
	}

	private void importEncryptedStore(InputStream in, IStore store) throws IOException, StorageException {
		// The rest of the entry is read fully into memory before it is decrypted with
		// decryptionKey.
		byte[] data = FileSystemUtils.readStreamBinary(in);
		byte[] decrypted = EncryptedStorageHandler.decrypt(data, decryptionKey);
		// The decrypted bytes are imported through the same StorageUtils path as plain entries.
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(decrypted))) {
			StorageUtils.importStore(store, din);
		}
	}

	/**
	 * Special handling for external upload stores, which are migrated separately, merged into the existing store and
	 * repaired if inconsistent.
	 *
	 * @param project                                 the project the store belongs to
	 * @param storeName                               the name of the store within the backup
	 * @param existingUpToDateProjectStorageSystem   the current storage system of the project
	 * @param migrationContext                        the migration context of the project
	 */
	private void importExternalUploadIndex(MigratedZipInputStream zis, String zipEntryName,
			String project, String storeName, SchemaAwareStorageSystem existingUpToDateProjectStorageSystem,
			IStorageMigrator.MigrationContext migrationContext) throws IOException, StorageException {

		// Migrates the backup store in a single-store temporary system, then copies the result
		// over the existing store and validates it. When branches are inconsistent, it rolls them
		// back, restores the saved original contents and merges through the repairer. The
		// temporary "_meta" copy comes from the current project.
		IStorageSystem temporaryStorageSystem = new PartitionedStorageSystem.SingleStoreBasedStorageSystem(
				storeFactory.create());
		// we need the metadata from the current store to enable the loader to get the
		// type for deserialization
		StorageUtils.copyStore(existingUpToDateProjectStorageSystem.openStore("_meta"),
				temporaryStorageSystem.openStore("_meta"));

		// A migrator separate from the shared one, so flushing it affects only this temporary
		// storage system.
		StorageMigrator migrator = new StorageMigrator(sourceVersion,
				storeFactory, StorageMigrationRegistry.MELNEVO_INSTANCE);

		SchemaAwareStorageSystem migratingProjectStorageSystem = migrator
				.decorate(new SingleStorageSystemProvider(temporaryStorageSystem),
						transactionalMigrationIndexLayer.getStorageCacheProvider())
				.openProjectStorageSystem(project, migrationContext);
		IStore migratingImportStore = migratingProjectStorageSystem.openStore(storeName);
		// Data is written through the migrating view, and the flush below makes the migrated
		// result visible in temporaryStorageSystem.
		importStore(zis, zipEntryName, migratingImportStore);
		migrator.flushBatchMigrationsForOpenStorageSystems();

		IStore migratedStore = temporaryStorageSystem.openStore(storeName);
		IStore existingStore = existingUpToDateProjectStorageSystem.openStore(storeName);
		// Saves the existing store's contents before they are overwritten, for the restore in the
		// inconsistent case.
		IStore tempOriginalStore = storeFactory.create();
		StorageUtils.copyStore(existingStore, tempOriginalStore);
		// The migrated backup data now replaces the existing store in the transaction, and
		// validation reads it through a compressing view.
		StorageUtils.copyStore(migratedStore, existingStore);
		CompressingStore compressingOutputStore = new CompressingStore(existingStore);
		Map<String, Long> inconsistentCommitsByBranch = ExternalUploadIndexRepairer
				.validateStore(compressingOutputStore);
		// With no inconsistent branch, the migrated contents simply stay in the existing store.
		if (!inconsistentCommitsByBranch.isEmpty()) {
			LOGGER.warn("Attempting to repair inconsistency in store " + storeName);
			ExternalUploadIndexRepairer.performRollbackForInconsistentBranches(compressingOutputStore,
					inconsistentCommitsByBranch);

			// Copies the saved original contents back into the existing store before the repairer
			// merges the migrated data into it branch by branch.
			StorageUtils.copyStore(tempOriginalStore, existingStore);

			// When projects are not created by this import, the repairer is told the project
			// already existed.
			boolean projectIsExpectedToExist = !parameters.getBackupImportOptions().isCreateProjects();
			ExternalUploadIndexRepairer.merge(inconsistentCommitsByBranch,
					new CompressingStore(migratedStore),
					existingUpToDateProjectStorageSystem,
					parameters.getIndexLayer(),
					project,
					projectIsExpectedToExist,
					storeName,
					getUploadIndexClass(storeName));
		}
	}

	private static boolean isExternalUploadStore(String storeName) {
		// Membership in UPLOAD_STORES alone decides whether a store gets the
		// migrate-validate-merge path.
		return UPLOAD_STORES.containsKey(storeName);
	}

	private static <COMMIT extends Serializable> Class<? extends ExternalUploadIndexBase<COMMIT>> getUploadIndexClass(
			String storeName) {
		// Returns null for a name not in UPLOAD_STORES; it is only called for names that passed
		// isExternalUploadStore.
		return (Class<? extends ExternalUploadIndexBase<COMMIT>>) UPLOAD_STORES.get(storeName);
	}

	/**
	 * @return The path that is used to store the given {@link EAnalysisTool finding descriptions of an external tool}
	 * in the backup zip file.
	 */
	public static String getExternalFindingDescriptionsPath(EAnalysisTool externalTool) {
		// Used both by the custom findings import above and as a shared path definition for
		// backups.
		return getExternalFilePath(externalTool, FINDINGS_FILE_PATH_SUFFIX);
	}

	/**
	 * @return The path that is used to store the given {@link EAnalysisTool finding groups of an external tool} in the
	 * backup zip file.
	 */
	public static String getExternalFindingGroupsPath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, GROUPS_FILE_PATH_SUFFIX);
	}

	private static String getExternalFilePath(EAnalysisTool externalTool, String suffix) {
		// The tool constant is lower-cased and underscores become hyphens; for example, a constant
		// MY_TOOL with the groups suffix gives
		// "custom-external-findings/my-tool-finding-groups.json".
		return CUSTOM_FINDINGS_FOLDER + "/" + externalTool.name().toLowerCase().replaceAll("_", "-")
				+ suffix;
	}
}

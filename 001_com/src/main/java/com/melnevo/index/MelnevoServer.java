package com.melnevo.index;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.analysis.AnalysisEngine;
import org.solmerio.engine.index.run.scheduling.JobScheduler;
import org.solmerio.engine.index.run.worker.JobWorker;
import org.solmerio.engine.index.system_info.JavaSystemInfoFragment;
import org.solmerio.engine.index.system_info.OperatingSystemInfoFragment;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.AutoEncryptingStorageSystemProvider;
import org.solmerio.engine.persistence.store.disk.LogFileStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.DistributionKubernetesConfiguration;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.system.SystemUtils;

import com.hazelcast.core.HazelcastInstance;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.index.distribution.HazelcastFactory;
import com.melnevo.index.distribution.HazelcastLockProvider;
import com.melnevo.index.distribution.HazelcastMessageBroker;
import com.melnevo.index.utils.ClockDriftDetector;

/**
 * Starts the server of a single node: opens the storage in the given directory, registers the
 * bundle ({@link BundleContext}), runs the storage migrations, loads the given files through the
 * file loaders registered for their extensions and runs the scheduled jobs until the process is
 * stopped. While it runs, it takes requests from its standard input ({@link ServerRequests}).
 * <p>
 * Usage: {@code MelnevoServer <storage-directory> [<file>...]}. The system property
 * {@value #CLUSTER_MEMBERS_PROPERTY} (comma-separated host:port) starts it as a node of a Hazelcast
 * cluster of these members; {@value #HTTP_PORT_PROPERTY} makes it answer the instance comparison
 * calls of other instances on that port of the loopback address.
 */
public class MelnevoServer {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the file in the storage directory holding the storage version of the data. */
	public static final String STORAGE_VERSION_FILE = "storage-version.txt";

	/** System property listing the members of the cluster this server joins as a node. */
	public static final String CLUSTER_MEMBERS_PROPERTY = "melnevo.cluster.members";

	/** System property giving the port on which the instance comparison calls are answered. */
	public static final String HTTP_PORT_PROPERTY = "melnevo.http.port";

	/** Number of threads running jobs. */
	private static final int WORKER_THREADS = 2;

	/** The storage directory. */
	private final File storageDirectory;

	/** The storage systems in the storage directory. */
	private final LogFileStorageSystemProvider storageSystemProvider;

	/** Access to the stored data. */
	private final IndexLayer indexLayer;

	/** Loads the processor and trigger classes. */
	private final SpecificationLoader specificationLoader = new SpecificationLoader();

	/** Locks of this node. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** Provides the locks of this node (of the cluster if it is a node of one). */
	private final ILockProvider lockProvider;

	/** The Hazelcast instance of this node, or {@code null} if it is no node of a cluster. */
	private final HazelcastInstance hazelcastInstance;

	/** The configuration of the instance. */
	private final InstanceConfiguration instanceConfiguration;

	/** Answers the instance comparison calls, if a port is set. */
	private InstanceComparisonSnapshotService snapshotService;

	/** Runs the jobs. */
	private final JobWorker jobWorker;

	/** Schedules the jobs. */
	private final JobScheduler jobScheduler;

	/** Runs the analysis of the projects' commits. */
	private final AnalysisEngine analysisEngine;

	/** Counted down when the server stops. */
	private final CountDownLatch stopped = new CountDownLatch(1);

	/** Opens the storage in the given directory; {@link #start()} sets the server going. */
	public MelnevoServer(File storageDirectory) throws StorageException {
		// The cluster property is read once, here; setting it after construction has no effect.
		this(storageDirectory, readDistributionConfiguration());
	}

	/**
	 * Opens the storage in the given directory, and joins the cluster if the distribution layer is
	 * Hazelcast; {@link #start()} sets the server going.
	 */
	public MelnevoServer(File storageDirectory, DistributionConfiguration distribution) throws StorageException {
		this.storageDirectory = storageDirectory;
		this.storageSystemProvider = new LogFileStorageSystemProvider(storageDirectory);
		IMessageBroker messageBroker;
		if (distribution.getLayer() == DistributionConfiguration.EDistributionLayer.HAZELCAST) {
			// no call home; the node binds to and is known by the loopback address unless set otherwise
			System.setProperty("hazelcast.phone.home.enabled", "false");
			for (String[] setting : new String[][] { { "hazelcast.local.localAddress", "127.0.0.1" },
					{ "hazelcast.socket.bind.any", "false" } }) {
				// Sets a default only when the property is missing, so a value given on the
				// command line wins.
				System.setProperty(setting[0], System.getProperty(setting[0], setting[1]));
			}
			// The properties above are set first because the instance reads them when it is
			// created.
			hazelcastInstance = HazelcastFactory.createHazelcastInstance(distribution, LOGGER);
			messageBroker = new HazelcastMessageBroker(hazelcastInstance);
			lockProvider = new HazelcastLockProvider(hazelcastInstance);
			// Only a cluster node watches clock drift; the local broker has no other members to
			// compare with.
			ClockDriftDetector.setup(messageBroker);
		} else {
			hazelcastInstance = null;
			messageBroker = new LocalMessageBroker();
			// Keeps one lock per name for the life of the process. computeIfAbsent on the
			// concurrent map gives concurrent callers the same lock.
			lockProvider = name -> locks.computeIfAbsent(name, lockName -> new ReentrantLock());
		}
		// Everything goes through the encrypting provider, while stop closes the underlying
		// provider held in storageSystemProvider.
		this.indexLayer = new IndexLayer(new AutoEncryptingStorageSystemProvider(storageSystemProvider),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker, storageDirectory);
		// Integer.getInteger gives null when the property is unset or not a number; that yields an
		// empty Optional and no snapshot service.
		Optional<Integer> httpPort = Optional.ofNullable(Integer.getInteger(HTTP_PORT_PROPERTY));
		// The name "Melnevo" is what ServerRequests gives to status parameters of type String.
		this.instanceConfiguration = new InstanceConfiguration("Melnevo", "", httpPort, Optional.empty());
		this.jobWorker = new JobWorker(indexLayer, specificationLoader, lockProvider, FileSystemUtils.getTmpDir(),
				instanceConfiguration, WORKER_THREADS);
		this.jobScheduler = new JobScheduler(indexLayer, specificationLoader);
		this.analysisEngine = new AnalysisEngine(indexLayer, specificationLoader, jobWorker,
				FileSystemUtils.getTmpDir());
	}

	/**
	 * Registers the bundle, migrates the storage, stores the Java and operating system information of this node
	 * and starts running the scheduled jobs.
	 */
	public void start() throws StorageException, IOException {
		// The bundle is registered before anything reads options, schemas or connector types.
		BundleContext bundleContext = new BundleContext();
		// These options are registered before the storage is touched, so that they are known when
		// their stored values are read.
		registerCoreServerOptions();
		try {
			// Makes the default storage key known, so that backups encrypted with it can be imported.
			BundleContext.getDefaultKey();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new StorageException("Could not create the default storage key: " + e.getMessage(), e);
		}
		LOGGER.info("Starting Melnevo " + bundleContext.getMelnevoVersionDetails() + " with storage in "
				+ storageDirectory.getAbsolutePath());
		LOGGER.info("Connector types registered for the licence: " + ConfigRegistry.getInstance().getConnectorTypeNames());
		// The global schema is saved and the storage migrated before any job starts, so no job
		// reads data of an older storage version.
		saveGlobalSchema();
		migrateStorage();
		SystemInfoIndex systemInfo = indexLayer.openGlobalIndex(SystemInfoIndex.class);
		for (SystemInfoFragmentBase fragment : List.of(new JavaSystemInfoFragment(), new OperatingSystemInfoFragment())) {
			// The key is the host name plus the fragment caption, so each host keeps its own
			// entries and overwrites only its own.
			systemInfo.setValue(SystemUtils.getHostName() + "/" + fragment.getFragmentCaption(), fragment);
		}
		jobWorker.start();
		jobScheduler.start();
		analysisEngine.start();
		// The snapshot service starts only after the jobs and only when a port is set; stop checks
		// it for null.
		if (instanceConfiguration.httpPort.isPresent()) {
			snapshotService = new InstanceComparisonSnapshotService(indexLayer, instanceConfiguration.httpPort.get());
		}
		LOGGER.info("Server started with " + indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos().size()
				+ " projects.");
	}

	/** Registers the server options of the core, which the core's code reads and the bundle does not register. */
	private static void registerCoreServerOptions() {
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
		registry.registerOptionDescriptor(SmtpServerOptions.OPTION_NAME, SmtpServerOptions.OPTION_DESCRIPTION,
				SmtpServerOptions.class, false, false);
		registry.registerOptionDescriptor(MailNotificationOption.OPTION_NAME, MailNotificationOption.OPTION_DESCRIPTION,
				MailNotificationOption.class, false, false);
		registry.registerOptionDescriptor(BaseUrlOption.OPTION_NAME, BaseUrlOption.OPTION_DESCRIPTION,
				BaseUrlOption.class, false, false);
		registry.registerOptionDescriptor(InstanceIdOption.OPTION_NAME, InstanceIdOption.OPTION_DESCRIPTION,
				InstanceIdOption.class, false, false);
		registry.registerOptionDescriptor(GitHubApplicationDescription.OPTION_NAME,
				GitHubApplicationDescription.OPTION_DESCRIPTION, GitHubApplicationDescription.class, false, false);
		registry.registerOptionDescriptor(MelnevoWorkingDirectoryOption.OPTION_NAME, "Working Directory",
				MelnevoWorkingDirectoryOption.class, false, false);
		registry.registerOptionDescriptor(DataPrivacyOption.OPTION_NAME, "Data Privacy", DataPrivacyOption.class,
				false, false);
		registry.registerOptionDescriptor(ShadowModeOption.OPTION_NAME, "Shadow Mode", ShadowModeOption.class, false,
				false);
		registry.registerOptionDescriptor(FileSystemAccessOption.OPTION_NAME, "File System Access",
				FileSystemAccessOption.class, false, false);
	}

	/** Adds the global indexes registered by the bundle to the schema of the global storage system. */
	private void saveGlobalSchema() throws StorageException {
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		IndexSchema schema = globalStorageSystem.getSchema();
		IndexSchema registeredSchema = GlobalSchemaRegistry.getInstance().getSchema();
		for (String name : registeredSchema.getEntryNames()) {
			schema.addEntry(registeredSchema.getEntry(name));
		}
		globalStorageSystem.saveSchema(schema);
	}

	/**
	 * Runs the registered storage migrations ({@link StorageMigrationRegistry#MELNEVO_INSTANCE}) on
	 * data stored by an older version, one version after the other, and records each version when
	 * its migrators have finished; a failing migrator leaves the storage at the last finished version.
	 */
	private void migrateStorage() throws StorageException, IOException {
		File versionFile = new File(storageDirectory, STORAGE_VERSION_FILE);
		// Without a version file the storage counts as current, so a new storage is not migrated.
		EStorageSystemVersion version = EStorageSystemVersion.CURRENT_VERSION;
		if (versionFile.exists()) {
			// An unknown version name makes valueOf throw, and the start fails.
			version = EStorageSystemVersion.valueOf(FileSystemUtils.readFile(versionFile).trim());
		}
		if (version.isBefore(EStorageSystemVersion.CURRENT_VERSION)) {
			LOGGER.info("Migrating storage from " + version + " to " + EStorageSystemVersion.CURRENT_VERSION);
		} else {
			LOGGER.info("Storage is at version " + version + "; no migration needed.");
		}
		// Goes through the versions in declaration order, migrating from the last one reached.
		// With versions A, B, C declared in that order and A stored, it runs A to B, then B to C.
		for (EStorageSystemVersion targetVersion : EStorageSystemVersion.values()) {
			if (version.isBefore(targetVersion)) {
				// Copied into a final local for use in the lambda, since version changes in the
				// loop.
				EStorageSystemVersion sourceVersion = version;
				StoreFactory.runWithTemporaryOnDiskStoreFactory(
						storeFactory -> migrateStorage(sourceVersion, targetVersion, storeFactory),
						StoreFactory.createTemporaryStorageDirectory(null, "melnevo-migration"));
				version = targetVersion;
				// Written after each step, so a later failure leaves the file at the last finished
				// version and the next start resumes from there.
				FileSystemUtils.writeFile(versionFile, version.name());
				LOGGER.info("Storage migrated to " + version);
			}
		}
		// Written even when nothing was migrated; this creates the file for a new storage.
		FileSystemUtils.writeFile(versionFile, version.name());
	}

	/**
	 * Rewrites the stores whose data the migrators after the source version up to the target
	 * version change. The stores are copied before any is rewritten and put back if a migrator fails.
	 */
	private void migrateStorage(EStorageSystemVersion sourceVersion, EStorageSystemVersion targetVersion,
			StoreFactory storeFactory) throws StorageException {
		StorageMigrator migrator = new StorageMigrator(sourceVersion, targetVersion, storeFactory,
				StorageMigrationRegistry.MELNEVO_INSTANCE);
		// All store names are recorded before any change, so that a restore can remove the stores
		// a failed migration created.
		Map<String, Set<String>> storeNames = new HashMap<>();
		Map<String, Map<String, IStore>> copies = new HashMap<>();
		for (String name : indexLayer.getRawStorageSystemProvider().listStorageSystems()) {
			IStorageSystem storageSystem = indexLayer.openRawStorageSystem(name);
			storeNames.put(name, new HashSet<>(storageSystem.listStores()));
			Map<String, IStore> storageSystemCopies = new HashMap<>();
			for (String storeName : storeNames.get(name)) {
				// Only stores the migrator both imports and changes are copied and rewritten; all
				// others stay untouched.
				if (migrator.shouldImportStore(storeName)
						&& migrator.migratesStore(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME.equals(name), storeName)) {
					// The copy is both the migration source and the backup for a restore; it lives
					// in the temporary on-disk factory.
					IStore copy = storeFactory.create();
					StorageUtils.copyStore(storageSystem.openStore(storeName), copy);
					storageSystemCopies.put(storeName, copy);
				}
			}
			copies.put(name, storageSystemCopies);
		}
		// A flag in finally, rather than a catch, restores on any throwable and still lets it
		// propagate.
		boolean finished = false;
		try {
			StorageMigrator.SchemaAwareMigratedStorageSystemProvider migratingProvider = migrator
					.decorate(indexLayer.getRawStorageSystemProvider(), indexLayer.getStorageCacheProvider());
			for (Map.Entry<String, Map<String, IStore>> storageSystemCopies : copies.entrySet()) {
				String name = storageSystemCopies.getKey();
				IStorageMigrator.MigrationContext context = new IStorageMigrator.MigrationContext();
				SchemaAwareStorageSystem target;
				if (IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME.equals(name)) {
					target = migratingProvider.openGlobalStorageSystem(context);
				} else {
					// A project's configuration is passed to its migrators when one is stored; it
					// is null for a project without one.
					ProjectConfiguration configuration = indexLayer.openRawProjectStorageSystem(name)
							.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);
					if (configuration != null) {
						context.add(configuration);
					}
					target = migratingProvider.openProjectStorageSystem(name, context);
				}
				for (Map.Entry<String, IStore> copy : storageSystemCopies.getValue().entrySet()) {
					// The original store is removed and then filled anew from the copy, through
					// the migrating storage system.
					indexLayer.openRawStorageSystem(name).removeStore(copy.getKey());
					StorageUtils.copyStore(copy.getValue(), target.getStorageSystem().openStore(copy.getKey()));
				}
			}
			// Batch migrations are flushed before the step counts as finished, so a failure in the
			// flush also restores.
			migrator.flushBatchMigrationsForOpenStorageSystems();
			finished = true;
		} finally {
			if (!finished) {
				restoreStores(storeNames, copies);
			}
			// The caches are invalidated in both cases, since the stores were replaced underneath
			// them.
			indexLayer.getStorageCacheProvider().invalidateAll();
		}
	}

	/**
	 * Puts the copies of the stores back and removes the stores that a failed migration created, so
	 * that each storage system holds the stores of the given names as they were before.
	 */
	private void restoreStores(Map<String, Set<String>> storeNames, Map<String, Map<String, IStore>> copies)
			throws StorageException {
		for (Map.Entry<String, Set<String>> storageSystemStoreNames : storeNames.entrySet()) {
			IStorageSystem storageSystem = indexLayer.openRawStorageSystem(storageSystemStoreNames.getKey());
			// The store list is copied because stores are removed while it is iterated.
			for (String storeName : new HashSet<>(storageSystem.listStores())) {
				if (!storageSystemStoreNames.getValue().contains(storeName)) {
					storageSystem.removeStore(storeName);
				}
			}
			// Every key of storeNames has an entry in copies, because both maps are filled for
			// each storage system before the try.
			for (Map.Entry<String, IStore> copy : copies.get(storageSystemStoreNames.getKey()).entrySet()) {
				storageSystem.removeStore(copy.getKey());
				StorageUtils.copyStore(copy.getValue(), storageSystem.openStore(copy.getKey()));
			}
		}
	}

	/**
	 * Loads the file through the file loader registered for its extension and logs the loader's
	 * answer. A file that has no loader or cannot be loaded is reported; returns the answer of the
	 * loader if the file was loaded. A failure is logged with its reason (the message of its root cause, or the
	 * answer of a refusal).
	 */
	public Optional<String> loadFile(File file) {
		// The loader is chosen by the file name, i.e. by its extension.
		Optional<IFileLoader> loader = FileLoaderRegistry.getInstance().createFileLoader(file.getName());
		if (!loader.isPresent()) {
			LOGGER.error("No file loader is registered for the extension of " + file + "; the file is not loaded.");
			return Optional.empty();
		}
		try {
			String answer = loader.get().loadFile(file, indexLayer, specificationLoader, lockProvider);
			LOGGER.info(answer);
			return Optional.of(answer);
		} catch (IOException | RuntimeException e) {
			// The root cause is used so the log shows the innermost message rather than that of a
			// wrapper.
			Throwable cause = ExceptionUtils.getRootCause(e);
			Object reason = cause.getMessage();
			if (cause instanceof WebApplicationException && ((WebApplicationException) cause).getResponse().hasEntity()) {
				// a refusal (e.g. of an inconsistent profile) gives its reason in its answer
				reason = ((WebApplicationException) cause).getResponse().getEntity();
			}
			LOGGER.error("Could not load " + file + ": " + reason, e);
			return Optional.empty();
		}
	}

	/** Takes the requests of the stream, one a line, until it ends (see {@link ServerRequests}). */
	public void readRequests(InputStream input) throws IOException {
		new ServerRequests(indexLayer, specificationLoader, instanceConfiguration.instanceName).readRequests(input);
	}

	/**
	 * Returns the distribution settings: a node of the Hazelcast cluster of the members in
	 * {@value #CLUSTER_MEMBERS_PROPERTY} (TCP/IP join) if set, else a single local node.
	 */
	private static DistributionConfiguration readDistributionConfiguration() {
		String members = System.getProperty(CLUSTER_MEMBERS_PROPERTY, "");
		DistributionConfiguration.EDistributionLayer layer = DistributionConfiguration.EDistributionLayer.LOCAL;
		// An empty or missing property means a local node; any other value means a cluster node.
		if (!members.isEmpty()) {
			layer = DistributionConfiguration.EDistributionLayer.HAZELCAST;
		}
		// Members are split on commas as they are, e.g. "h1:5701,h2:5701" gives two entries;
		// spaces around the commas are not removed.
		return new DistributionConfiguration(layer, Arrays.asList(members.split(",")), "", false,
				new DistributionKubernetesConfiguration(false, "", "", "", ""));
	}

	/** @see #lockProvider */
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/** @see #indexLayer */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** @see #analysisEngine */
	public AnalysisEngine getAnalysisEngine() {
		return analysisEngine;
	}

	/** Stops scheduling and running jobs and closes the storage. */
	public void stop() throws IOException {
		// Stops in reverse order of start, then the HTTP service and the cluster. Storage is
		// closed last, so nothing writes to a closed store.
		analysisEngine.stop();
		jobScheduler.stop();
		jobWorker.stop();
		if (snapshotService != null) {
			snapshotService.stop();
		}
		if (hazelcastInstance != null) {
			hazelcastInstance.shutdown();
		}
		storageSystemProvider.close();
		LOGGER.info("Server stopped.");
		// Counted down only after the storage is closed, so awaitStop returns once the server is
		// fully stopped.
		stopped.countDown();
	}

	/** Waits until the server is stopped. */
	public void awaitStop() throws InterruptedException {
		stopped.await();
	}

	/** Starts the server with the storage directory and files given, and runs it until the process is stopped. */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: MelnevoServer <storage-directory> [<file>...]");
			// Exits before anything is opened.
			System.exit(1);
		}
		MelnevoServer server = new MelnevoServer(new File(args[0]));
		server.start();
		for (int i = 1; i < args.length; i++) {
			// Files are loaded after start, so the options, schema and migrations are in place; a
			// failing file is logged and the rest still load.
			server.loadFile(new File(args[i]));
		}
		// Ctrl+C runs this hook. Logging is shut down only after stop has written its messages.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (IOException e) {
				LOGGER.error("Could not close the storage: " + e.getMessage(), e);
			}
			LogManager.shutdown();
		}));
		LOGGER.info("Server is running; it takes requests from standard input; stop it with Ctrl+C.");
		Thread requestReader = new Thread(() -> {
			try {
				server.readRequests(System.in);
			} catch (IOException e) {
				LOGGER.error("Could not read requests: " + e.getMessage(), e);
			}
		}, "requests");
		// A daemon thread, so a read blocked on standard input does not keep the process alive.
		// The end of the input does not stop the server.
		requestReader.setDaemon(true);
		requestReader.start();
		// The main thread waits here until the shutdown hook has stopped the server.
		server.awaitStop();
	}
}

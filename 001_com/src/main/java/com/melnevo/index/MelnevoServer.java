package com.melnevo.index;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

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
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.analysis.AnalysisEngine;
import org.solmerio.engine.index.run.scheduling.JobScheduler;
import org.solmerio.engine.index.run.worker.JobWorker;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.ILockProvider;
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
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Starts the server of a single node: opens the storage in the given directory, registers the
 * bundle ({@link BundleContext}), runs the storage migrations, loads the given files through the
 * file loaders registered for their extensions and runs the scheduled jobs until the process is
 * stopped.
 * <p>
 * Usage: {@code MelnevoServer <storage-directory> [<file>...]}
 */
public class MelnevoServer {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the file in the storage directory holding the storage version of the data. */
	public static final String STORAGE_VERSION_FILE = "storage-version.txt";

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

	/** Provides the locks of this node. */
	private final ILockProvider lockProvider = name -> locks.computeIfAbsent(name, lockName -> new ReentrantLock());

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
		this.storageDirectory = storageDirectory;
		this.storageSystemProvider = new LogFileStorageSystemProvider(storageDirectory);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		this.indexLayer = new IndexLayer(new AutoEncryptingStorageSystemProvider(storageSystemProvider),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker, storageDirectory);
		InstanceConfiguration instanceConfiguration = new InstanceConfiguration("Melnevo", "", Optional.empty(),
				Optional.empty());
		this.jobWorker = new JobWorker(indexLayer, specificationLoader, lockProvider, FileSystemUtils.getTmpDir(),
				instanceConfiguration, WORKER_THREADS);
		this.jobScheduler = new JobScheduler(indexLayer, specificationLoader);
		this.analysisEngine = new AnalysisEngine(indexLayer, specificationLoader, jobWorker,
				FileSystemUtils.getTmpDir());
	}

	/** Registers the bundle, migrates the storage and starts running the scheduled jobs. */
	public void start() throws StorageException, IOException {
		BundleContext bundleContext = new BundleContext();
		try {
			// Makes the default storage key known, so that backups encrypted with it can be imported.
			BundleContext.getDefaultKey();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new StorageException("Could not create the default storage key: " + e.getMessage(), e);
		}
		LOGGER.info("Starting Melnevo " + bundleContext.getMelnevoVersionDetails() + " with storage in "
				+ storageDirectory.getAbsolutePath());
		LOGGER.info("Connector types registered for the licence: " + ConfigRegistry.getInstance().getConnectorTypeNames());
		saveGlobalSchema();
		migrateStorage();
		jobWorker.start();
		jobScheduler.start();
		analysisEngine.start();
		LOGGER.info("Server started with " + indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos().size()
				+ " projects.");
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
	 * data stored by an older version and records the current version.
	 */
	private void migrateStorage() throws StorageException, IOException {
		File versionFile = new File(storageDirectory, STORAGE_VERSION_FILE);
		EStorageSystemVersion version = EStorageSystemVersion.CURRENT_VERSION;
		if (versionFile.exists()) {
			version = EStorageSystemVersion.valueOf(FileSystemUtils.readFile(versionFile).trim());
		}
		if (version.isBefore(EStorageSystemVersion.CURRENT_VERSION)) {
			LOGGER.info("Migrating storage from " + version + " to " + EStorageSystemVersion.CURRENT_VERSION);
			EStorageSystemVersion sourceVersion = version;
			StoreFactory.runWithTemporaryOnDiskStoreFactory(storeFactory -> migrateStorage(sourceVersion, storeFactory),
					StoreFactory.createTemporaryStorageDirectory(null, "melnevo-migration"));
		} else {
			LOGGER.info("Storage is at version " + version + "; no migration needed.");
		}
		FileSystemUtils.writeFile(versionFile, EStorageSystemVersion.CURRENT_VERSION.name());
	}

	/** Rewrites all stores through the migrators for data of the given version. */
	private void migrateStorage(EStorageSystemVersion sourceVersion, StoreFactory storeFactory)
			throws StorageException {
		StorageMigrator migrator = new StorageMigrator(sourceVersion, storeFactory,
				StorageMigrationRegistry.MELNEVO_INSTANCE);
		StorageMigrator.SchemaAwareMigratedStorageSystemProvider migratingProvider = migrator
				.decorate(indexLayer.getRawStorageSystemProvider(), indexLayer.getStorageCacheProvider());
		for (String name : indexLayer.getRawStorageSystemProvider().listStorageSystems()) {
			IStorageSystem storageSystem = indexLayer.openRawStorageSystem(name);
			IStorageMigrator.MigrationContext context = new IStorageMigrator.MigrationContext();
			SchemaAwareStorageSystem target;
			if (IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME.equals(name)) {
				target = migratingProvider.openGlobalStorageSystem(context);
			} else {
				ProjectConfiguration configuration = indexLayer.openRawProjectStorageSystem(name)
						.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);
				if (configuration != null) {
					context.add(configuration);
				}
				target = migratingProvider.openProjectStorageSystem(name, context);
			}
			Map<String, IStore> copies = new HashMap<>();
			for (String storeName : storageSystem.listStores()) {
				if (migrator.shouldImportStore(storeName)) {
					IStore copy = storeFactory.create();
					StorageUtils.copyStore(storageSystem.openStore(storeName), copy);
					copies.put(storeName, copy);
					storageSystem.removeStore(storeName);
				}
			}
			for (Map.Entry<String, IStore> copy : copies.entrySet()) {
				StorageUtils.copyStore(copy.getValue(), target.getStorageSystem().openStore(copy.getKey()));
			}
		}
		migrator.flushBatchMigrationsForOpenStorageSystems();
		indexLayer.getStorageCacheProvider().invalidateAll();
	}

	/**
	 * Loads the file through the file loader registered for its extension and logs the loader's
	 * answer. A file that has no loader or cannot be loaded is reported; returns the answer of the
	 * loader if the file was loaded.
	 */
	public Optional<String> loadFile(File file) {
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
			LOGGER.error("Could not load " + file + ": " + e.getMessage(), e);
			return Optional.empty();
		}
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
		analysisEngine.stop();
		jobScheduler.stop();
		jobWorker.stop();
		storageSystemProvider.close();
		LOGGER.info("Server stopped.");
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
			System.exit(1);
		}
		MelnevoServer server = new MelnevoServer(new File(args[0]));
		server.start();
		for (int i = 1; i < args.length; i++) {
			server.loadFile(new File(args[i]));
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (IOException e) {
				LOGGER.error("Could not close the storage: " + e.getMessage(), e);
			}
			LogManager.shutdown();
		}));
		LOGGER.info("Server is running; stop it with Ctrl+C.");
		server.awaitStop();
	}
}

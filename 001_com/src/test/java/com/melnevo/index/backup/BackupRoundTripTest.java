/*
 * Exercises a backup written to a ZIP and read back into a separate target, once on bare index
 * layers and once on two full servers. The first test shares a schema, a per-name lock map and an
 * encryption key file property between the source and target layers. It checks that a plain global
 * index entry and an encrypted store value both come back, while the raw ZIP entry of the
 * encrypted store does not show the secret. The second test loads sample configuration files into
 * one server, exports everything and imports the ZIP into a server on another folder, then looks
 * up the profile, the threshold configuration and the project by name.
 */
package com.melnevo.index.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.crypto.AutoEncryptingStorageSystemProvider;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.MelnevoServer;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.quality_report.ImageSlideIndex;

/**
 * Tests that global data exported by the {@link BackupWriter} is restored by the
 * {@link BackupReader} into another instance, with encrypted stores kept encrypted in the ZIP.
 */
class BackupRoundTripTest {

	/** Store of the server options, which is encrypted and backed up. */
	private static final String ENCRYPTED_STORE = "server-options";

	/**
	 * Holds the key file, the import work folder and the second test's files; JUnit creates and
	 * removes it for each test.
	 */
	@TempDir
	File tempDir;

	@Test
	void globalDataSurvivesExportAndImport() throws Exception {
		// setProperty returns the earlier value, which is kept so the finally block can restore
		// it, or clear the property when there was none.
		String previousKeyFile = System.setProperty(EncryptedStorageHandler.KEY_FILE_PROPERTY,
				new File(tempDir, "storage.key").getPath());
		try {
			// Registers the global indices found by the crawler in the shared registry, so both
			// layers get the same schema.
			GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.collectGlobalIndices());
			IndexSchema schema = GlobalSchemaRegistry.getInstance().getSchema();
			Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
			// computeIfAbsent hands out one ReentrantLock per name, so the writer and the reader
			// lock the same object for the same name.
			ILockProvider lockProvider = name -> locks.computeIfAbsent(name, lockName -> new ReentrantLock());
			byte[] secret = "secret-option-value".getBytes(StandardCharsets.UTF_8);

			IndexLayer source = createIndexLayer(schema);
			source.openGlobalIndex(ImageSlideIndex.class).storeSlideImage("slide", new byte[] { 1, 2, 3 });
			// The value goes into the encrypted store, whose ZIP entry is checked below.
			source.openGlobalStorageSystem().openStore(ENCRYPTED_STORE).putWithString("option", secret);

			// Only global data is exported, which covers both the slide image and the store.
			BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true);
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			new BackupWriter(new BackupWritingParameters(exportOptions, source, lockProvider)).writeBackupZip(zip,
					new BackupExportStatus(exportOptions));
			// ISO-8859-1 turns each byte into exactly one character, so a plaintext secret in the
			// entry would show up as a substring.
			assertFalse(readEntry(zip.toByteArray(), ENCRYPTED_STORE).contains("secret-option-value"));

			// The target is a fresh layer with the same schema, created while the key file
			// property still points at the same file.
			IndexLayer target = createIndexLayer(schema);
			// The third argument is null, and the import works in its own folder under the temp
			// folder.
			BackupReader.importBackupData(new ByteArrayInputStream(zip.toByteArray()),
					new BackupReadingParameters(new BackupImportOptions().setImportGlobalData(true), target, null,
							new File(tempDir, "import"), lockProvider));

			// Both the unencrypted index value and the encrypted store value must match the
			// originals byte for byte.
			assertArrayEquals(new byte[] { 1, 2, 3 }, target.openGlobalIndex(ImageSlideIndex.class).getSlideImage("slide"));
			assertArrayEquals(secret, target.openGlobalStorageSystem().openStore(ENCRYPTED_STORE).getWithString("option"));
		} finally {
			// Restores the property even when an assertion fails, so later tests see the earlier
			// setting.
			if (previousKeyFile == null) {
				System.clearProperty(EncryptedStorageHandler.KEY_FILE_PROPERTY);
			} else {
				System.setProperty(EncryptedStorageHandler.KEY_FILE_PROPERTY, previousKeyFile);
			}
		}
	}

	@Test
	void backupOfServerBringsBackProfileThresholdsAndProject(@TempDir File source, @TempDir File target)
			throws Exception {
		// The threshold file is written as XML in the current configuration version, so the server
		// can load it like the sample files.
		File thresholds = new File(tempDir, "test.tsthresholds");
		Files.writeString(thresholds.toPath(), MelnevoVersionContainer.toXml(new MetricThresholdConfiguration(
				"Test thresholds"), EMetricThresholdConfigurationVersion.CURRENT_VERSION));
		File backup = new File(tempDir, "backup.zip");
		// The first server works in its own folder and the second in a different one, so the
		// import cannot pick up data left behind by the export.
		MelnevoServer server = new MelnevoServer(source);
		server.start();
		try (OutputStream out = new FileOutputStream(backup)) {
			// Each file must load, and the file name serves as the assertion message, so a failing
			// load names its file.
			for (String file : new String[] { "samples/sample.tsanalysisprofile", thresholds.getPath(),
					"samples/sample.tsproject" }) {
				assertTrue(server.loadFile(new File(file)).isPresent(), file);
			}
			// All projects are included besides the global data, so the sample project is exported
			// along with the profile and the thresholds.
			BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
					.setIncludeAllProjects(true);
			new BackupWriter(new BackupWritingParameters(exportOptions, server.getIndexLayer(),
					name -> new ReentrantLock())).writeBackupZip(out, new BackupExportStatus(exportOptions));
		} finally {
			// The server stops even when loading or writing fails; the backup stream is already
			// closed by the try-with-resources by the time this runs.
			server.stop();
		}

		server = new MelnevoServer(target);
		server.start();
		try {
			// Loading the ZIP on the second server performs the import; the checks then look up
			// each item by the name that the test expects it to have.
			assertTrue(server.loadFile(backup).isPresent());
			assertNotNull(server.getIndexLayer().openAnalysisProfileIndex().getValue("Sample Java profile"));
			assertNotNull(server.getIndexLayer().openGlobalIndex(MetricThresholdConfigurationIndex.class)
					.getConfigurationWithoutLoadingBaseConfiguration("Test thresholds"));
			assertNotNull(server.getIndexLayer().openProjectIndex().getProjectWithoutAliasResolution("sample-project"));
		} finally {
			server.stop();
		}
	}

	/** Returns the (uncompressed) content of the ZIP entry as ISO-8859-1 text. */
	private static String readEntry(byte[] zip, String entryName) throws Exception {
		try (ZipArchiveInputStream in = new ZipArchiveInputStream(new ByteArrayInputStream(zip))) {
			ZipArchiveEntry entry;
			while ((entry = in.getNextZipEntry()) != null) {
				if (entry.getName().equals(entryName)) {
					// The first entry with exactly this name is returned, and the rest of the ZIP
					// is not read.
					return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
				}
			}
		}
		// When no entry matches, the test ends with an assertion error that names the entry.
		throw new AssertionError("Backup has no entry " + entryName);
	}

	private static IndexLayer createIndexLayer(IndexSchema schema) throws Exception {
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		// The auto-encrypting provider wraps the in-memory one, and each layer gets its own
		// message broker for its cache.
		IndexLayer indexLayer = new IndexLayer(new AutoEncryptingStorageSystemProvider(new InMemoryStorageSystemProvider()),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// Called for both layers of the first test, so source and target hold the same schema.
		indexLayer.saveGlobalIndexSchema(schema);
		return indexLayer;
	}
}

/*
 * Builds an in-memory branched store of external analysis uploads. On master, the commits at 1000,
 * 2000 and 3000 form a chain, and a feature commit at 2500 branches off 1000. Each upload adds one
 * path to partition "p1". Each test exports the raw store into a backup zip and runs the
 * reverter's main in a separate JVM through BackupTestData.runEditor, which skips the test when
 * the class is not on the classpath. It then checks the exit code, the error output and the backup
 * written beside the input as "<name>-new.zip".
 */
package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.CommandLineToolRun;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.PairList;

/** Runs {@link BranchedStoreReverter} from its main on a backup with commits on two branches. */
class BranchedStoreReverterTest {

	/**
	 * Given as a string, because runEditor looks up the class file by this name before starting
	 * the JVM.
	 */
	private static final String MAIN_CLASS = "com.melnevo.index.external.tools.BranchedStoreReverter";

	@TempDir
	Path tempDir;

	/**
	 * The raw store that goes into the backup; reading back wraps the imported raw store in a
	 * CompressingStore again.
	 */
	private InMemoryStore store;

	@BeforeEach
	void writeStore() throws Exception {
		store = new InMemoryStore();
		// Uploads are written through the compressing view, while the backup exports the raw store
		// beneath it.
		CompressingStore compressingStore = new CompressingStore(store);
		CommitDescriptor first = new CommitDescriptor("master", 1000);
		CommitDescriptor second = new CommitDescriptor("master", 2000);
		BackupTestData.writeResults(compressingStore, first, null, "p1", results("src/A.java"));
		BackupTestData.writeResults(compressingStore, second, first, "p1", results("src/B.java"));
		BackupTestData.writeResults(compressingStore, new CommitDescriptor("master", 3000), second, "p1",
				results("src/C.java"));
		// Its parent is the first master commit, so its timestamp of 2500 lies after the end
		// timestamp given below.
		BackupTestData.writeResults(compressingStore, new CommitDescriptor("feature", 2500), first, "p1",
				results("src/D.java"));
	}

	private static PairList<String, ExternalAnalysisResults> results(String path) {
		PairList<String, ExternalAnalysisResults> results = new PairList<>();
		results.add(path, new ExternalAnalysisResults());
		return results;
	}

	@Test
	void removesCommitsAfterEndTimestamp() throws Exception {
		File backup = tempDir.resolve("backup.zip").toFile();
		BackupTestData.writeBackup(backup, EStorageSystemVersion.CURRENT_VERSION.name(),
				ExternalAnalysisResultIndex.INDEX_NAME, store);

		// "-e 2000" sets the end timestamp: the master commit at 3000 and the feature commit at
		// 2500 are both later, so only 1000 and 2000 should remain.
		CommandLineToolRun run = BackupTestData.runEditor(tempDir.toFile(), MAIN_CLASS, "-f", backup.getPath(), "-s",
				ExternalAnalysisResultIndex.INDEX_NAME, "-e", "2000");

		assertEquals(0, run.exitCode, run.errorOutput);
		// The new backup is the input name with "-new" put before ".zip".
		File newBackup = tempDir.resolve("backup-new.zip").toFile();
		CompressingStore reverted = new CompressingStore(
				BackupTestData.readStore(newBackup, ExternalAnalysisResultIndex.INDEX_NAME));
		assertEquals(Arrays.asList(new CommitDescriptor("master", 1000), new CommitDescriptor("master", 2000)),
				BackupTestData.commits(reverted));
		// Paths add up along the history, so the commit at 2000 sees A from 1000 and B from
		// itself.
		assertEquals(Arrays.asList("src/A.java", "src/B.java"),
				BackupTestData.pathsAt(reverted, new CommitDescriptor("master", 2000)));
		// The project configuration entry must be copied unchanged into the new backup.
		assertEquals(BackupTestData.PROJECT_CONFIGURATION,
				BackupTestData.readEntry(newBackup, BackupTestData.PROJECT + "/Project-Config"));
	}

	/** A backup named without ".zip" is kept, and the new one is written beside it. */
	@Test
	void keepsBackupNamedWithoutZipEnding() throws Exception {
		// With no ".zip" ending, the new backup is still named "backup-new.zip", and the input
		// file must stay readable.
		File backup = tempDir.resolve("backup").toFile();
		BackupTestData.writeBackup(backup, EStorageSystemVersion.CURRENT_VERSION.name(),
				ExternalAnalysisResultIndex.INDEX_NAME, store);

		CommandLineToolRun run = BackupTestData.runEditor(tempDir.toFile(), MAIN_CLASS, "-f", backup.getPath(), "-s",
				ExternalAnalysisResultIndex.INDEX_NAME);

		assertEquals(0, run.exitCode, run.errorOutput);
		assertEquals(BackupTestData.PROJECT_CONFIGURATION,
				BackupTestData.readEntry(backup, BackupTestData.PROJECT + "/Project-Config"));
		assertEquals(BackupTestData.PROJECT_CONFIGURATION, BackupTestData
				.readEntry(tempDir.resolve("backup-new.zip").toFile(), BackupTestData.PROJECT + "/Project-Config"));
	}

	@Test
	void refusesBackupOfOtherStorageVersion() throws Exception {
		// The first constant is taken as an older version; the next line asserts that it really
		// differs from the current one.
		EStorageSystemVersion otherVersion = EStorageSystemVersion.values()[0];
		assertTrue(otherVersion != EStorageSystemVersion.CURRENT_VERSION);
		File backup = tempDir.resolve("old.zip").toFile();
		BackupTestData.writeBackup(backup, otherVersion.name(), ExternalAnalysisResultIndex.INDEX_NAME, store);

		CommandLineToolRun run = BackupTestData.runEditor(tempDir.toFile(), MAIN_CLASS, "-f", backup.getPath(), "-s",
				ExternalAnalysisResultIndex.INDEX_NAME);

		// On refusal the tool exits with 1 and reports the version it found and the one it
		// expected.
		assertEquals(1, run.exitCode);
		assertTrue(run.errorOutput.contains("Got " + otherVersion + ", expected "
				+ EStorageSystemVersion.CURRENT_VERSION), run.errorOutput);
		// No new backup may be left behind when the version check fails.
		assertFalse(tempDir.resolve("old-new.zip").toFile().exists());
	}
}

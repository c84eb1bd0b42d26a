/*
 * Writes four uploads of findings, all of category "Category", into a branched store: on master,
 * p1 at 1000 with a src path and a test path, p2 at 2000 and p1 at 3000; a feature branch at 2500
 * starts from 1000 and writes to p1. It exports the store to a backup and runs the minimizer's
 * main in its own JVM. The test then reads "results-new.zip" back and checks which commits,
 * parents and paths are left. A second test removes findings by category instead.
 */
package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.CommandLineToolRun;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.PairList;

/** Runs {@link ExternalAnalysisResultsBackupMinimizer} from its main on a backup of external findings. */
class ExternalAnalysisResultsBackupMinimizerTest {

	@TempDir
	Path tempDir;

	@Test
	void keepsOnlyCommitsBranchesPartitionsAndPathsNotFilteredOut() throws Exception {
		InMemoryStore store = new InMemoryStore();
		CompressingStore compressingStore = new CompressingStore(store);
		CommitDescriptor first = new CommitDescriptor("master", 1000);
		CommitDescriptor second = new CommitDescriptor("master", 2000);
		CommitDescriptor third = new CommitDescriptor("master", 3000);
		// Only "src/A.java" should survive here, because "test/ATest.java" matches the exclusion
		// pattern below.
		BackupTestData.writeResults(compressingStore, first, null, "p1",
				findings("src/A.java", "test/ATest.java"));
		// The only upload to partition "p2", which the run below removes.
		BackupTestData.writeResults(compressingStore, second, first, "p2", findings("src/B.java"));
		BackupTestData.writeResults(compressingStore, third, second, "p1", findings("src/C.java"));
		// The feature branch, which the run below removes.
		BackupTestData.writeResults(compressingStore, new CommitDescriptor("feature", 2500), first, "p1",
				findings("src/D.java"));
		File backup = tempDir.resolve("results.zip").toFile();
		BackupTestData.writeBackup(backup, EStorageSystemVersion.CURRENT_VERSION.name(),
				ExternalAnalysisResultIndex.INDEX_NAME, store);

		CommandLineToolRun run = BackupTestData.runEditor(tempDir.toFile(),
				"com.melnevo.index.external.tools.ExternalAnalysisResultsBackupMinimizer", "-f", backup.getPath(),
				"-b", "feature", "-p", "p2", "-x", "test/**");

		assertEquals(0, run.exitCode, run.errorOutput);
		CompressingStore minimized = new CompressingStore(BackupTestData
				.readStore(tempDir.resolve("results-new.zip").toFile(), ExternalAnalysisResultIndex.INDEX_NAME));
		// The second commit is left out, so the third one follows the first.
		List<ParentedCommitDescriptor> commits = BackupTestData.commits(minimized);
		// The commit at 2000 held only partition "p2", so it disappears entirely, not just
		// emptied.
		assertEquals(Arrays.asList(first, third), commits);
		// The commit at 3000 is relinked to the commit at 1000, which keeps the history a single
		// chain.
		assertEquals(Collections.singletonList(first), commits.get(1).getParentCommits());
		assertEquals(Arrays.asList("src/A.java"), BackupTestData.pathsAt(minimized, first));
		// Paths add up along the history, so the commit at 3000 sees A from 1000 and C from
		// itself.
		assertEquals(Arrays.asList("src/A.java", "src/C.java"), BackupTestData.pathsAt(minimized, third));
	}

	@Test
	void removesTheFindingsOfTheGivenCategory() throws Exception {
		InMemoryStore store = new InMemoryStore();
		CommitDescriptor commit = new CommitDescriptor("master", 1000);
		PairList<String, ExternalAnalysisResults> results = findingsOfCategory("Category", "src/A.java");
		// Two paths, each with one finding of a different category, written as a single upload.
		results.addAll(findingsOfCategory("Other", "src/B.java"));
		BackupTestData.writeResults(new CompressingStore(store), commit, null, "p1", results);
		File backup = tempDir.resolve("results.zip").toFile();
		BackupTestData.writeBackup(backup, EStorageSystemVersion.CURRENT_VERSION.name(),
				ExternalAnalysisResultIndex.INDEX_NAME, store);

		// "-r Category" removes every finding of that category, which leaves "src/A.java" with
		// none.
		CommandLineToolRun run = BackupTestData.runEditor(tempDir.toFile(),
				"com.melnevo.index.external.tools.ExternalAnalysisResultsBackupMinimizer", "-f", backup.getPath(),
				"-r", "Category");

		assertEquals(0, run.exitCode, run.errorOutput);
		CompressingStore minimized = new CompressingStore(BackupTestData
				.readStore(tempDir.resolve("results-new.zip").toFile(), ExternalAnalysisResultIndex.INDEX_NAME));
		// A path left without findings is no longer listed, so only B remains.
		assertEquals(Arrays.asList("src/B.java"), BackupTestData.pathsAt(minimized, commit));
	}

	private static PairList<String, ExternalAnalysisResults> findings(String... paths) {
		// Uses the category that "-r" removes in the second test; the first test does not filter
		// by category.
		return findingsOfCategory("Category", paths);
	}

	private static PairList<String, ExternalAnalysisResults> findingsOfCategory(String category, String... paths) {
		PairList<String, ExternalAnalysisResults> results = new PairList<>();
		for (String path : paths) {
			ExternalAnalysisResults elementResults = new ExternalAnalysisResults();
			// Each path gets exactly one finding whose location is the path itself.
			elementResults.addResult(new ExternalAnalysisResultFindings(Collections.singletonList(
					new IndexFinding("Group", category, "message", new ElementLocation(path)))));
			results.add(path, elementResults);
		}
		return results;
	}
}

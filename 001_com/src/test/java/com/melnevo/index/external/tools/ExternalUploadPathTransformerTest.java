/*
 * Writes two master commits of uploaded line coverage into partition "coverage", exports them to a
 * backup and runs the path transformer's main in its own JVM with two input and output pattern
 * pairs. The test reads back "coverage-new.zip" and expects the same commits, with every path
 * rewritten by the first pattern that matches it.
 */
package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.CommandLineToolRun;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Runs {@link ExternalUploadPathTransformer} from its main on a backup of uploaded line coverage. */
class ExternalUploadPathTransformerTest {

	@TempDir
	Path tempDir;

	@Test
	void rewritesPathsWithFirstMatchingPattern() throws Exception {
		InMemoryStore store = new InMemoryStore();
		CompressingStore compressingStore = new CompressingStore(store);
		CommitDescriptor first = new CommitDescriptor("master", 1000);
		CommitDescriptor second = new CommitDescriptor("master", 2000);
		// One path matches the first pattern and the other matches only the second.
		BackupTestData.writeResults(compressingStore, first, null, "coverage", coverage("src/a/A.java", "test/ATest.java"));
		BackupTestData.writeResults(compressingStore, second, first, "coverage", coverage("src/b/B.java"));
		File backup = tempDir.resolve("coverage.zip").toFile();
		BackupTestData.writeBackup(backup, EStorageSystemVersion.CURRENT_VERSION.name(),
				ExternalAnalysisResultIndex.INDEX_NAME, store);

		// Each "-i" regular expression pairs with the "-o" after it, and "<name>" inserts a named
		// group. "src/a/A.java" matches the first pattern and becomes "lib/a/A.java". It also
		// matches the second pattern, but the first one wins. "test/ATest.java" fails the first
		// pattern; the second pattern gives dir "test" and file "ATest.java", which yields
		// "tests/ATest.java".
		CommandLineToolRun run = BackupTestData.runEditor(tempDir.toFile(),
				"com.melnevo.index.external.tools.ExternalUploadPathTransformer", "-f", backup.getPath(), "-i",
				"^src/(?<rest>.*)$", "-o", "lib/<rest>", "-i", "^(?<dir>[a-z]+)/(?<file>.*)$", "-o", "<dir>s/<file>");

		assertEquals(0, run.exitCode, run.errorOutput);
		CompressingStore transformed = new CompressingStore(BackupTestData
				.readStore(tempDir.resolve("coverage-new.zip").toFile(), ExternalAnalysisResultIndex.INDEX_NAME));
		// Rewriting paths keeps every commit and its place in the history.
		assertEquals(Arrays.asList(first, second), BackupTestData.commits(transformed));
		// The paths are sorted and add up over both commits, so the commit at 2000 also lists the
		// rewritten paths from 1000.
		assertEquals(Arrays.asList("lib/a/A.java", "lib/b/B.java", "tests/ATest.java"),
				BackupTestData.pathsAt(transformed, second));
	}

	private static PairList<String, ExternalAnalysisResults> coverage(String... paths) {
		PairList<String, ExternalAnalysisResults> results = new PairList<>();
		for (String path : paths) {
			// One fully covered line is enough to give each path a stored result that the tool can
			// rewrite.
			LineCoverageInfo lineCoverage = new LineCoverageInfo(false);
			lineCoverage.addLineCoverage(1, ELineCoverage.FULLY_COVERED);
			ExternalAnalysisResults elementResults = new ExternalAnalysisResults();
			elementResults.addResult(new ExternalAnalysisResultLineCoverage(lineCoverage));
			results.add(path, elementResults);
		}
		return results;
	}
}

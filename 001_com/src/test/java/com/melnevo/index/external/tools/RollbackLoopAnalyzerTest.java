package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.CommandLineToolRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs {@link RollbackLoopAnalyzer} from its main. */
class RollbackLoopAnalyzerTest {

	@TempDir
	Path tempDir;

	@Test
	void endsOnMissingEventLogExport() throws Exception {
		// The temporary folder is the working directory, so the export path resolves inside it.
		CommandLineToolRun run = CommandLineToolRun.run(tempDir.toFile(), RollbackLoopAnalyzer.class.getName());

		// The export path is a constant to be edited before running; as written, no such file exists.
		assertEquals(255, run.exitCode);
		assertTrue(run.errorOutput.contains("You need to provide a log file to analyze!"), run.errorOutput);
	}

	@Test
	void listsOnlyRepeatedCommits() throws Exception {
		// The export path constant, as written, names a file in the working directory.
		Files.writeString(tempDir.resolve("<insert path here>"), "Rollback requested to [main@1000, main@2000] by a\n"
				+ "Rollback requested to:\n[main@1000]\nRollback to main@3000 done\n");
		CommandLineToolRun run = CommandLineToolRun.run(tempDir.toFile(), RollbackLoopAnalyzer.class.getName());

		assertEquals(0, run.exitCode, run.errorOutput);
		// Only main@1000 is requested twice; main@2000 appears once and the done line never
		// counts. A request whose list follows on the next line is quoted by its first line only.
		assertEquals("Oldest loop commits: \nmain:1000\n\t- Rollback requested to [main@1000, main@2000] by a\n"
				+ "\t- Rollback requested to:\n", run.output);
	}
}

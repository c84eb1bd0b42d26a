package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.CommandLineToolRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs {@link RollbackLoopAnalyzer} from its main. */
class RollbackLoopAnalyzerTest {

	@TempDir
	Path tempDir;

	@Test
	void endsOnMissingEventLogExport() throws Exception {
		CommandLineToolRun run = CommandLineToolRun.run(tempDir.toFile(), RollbackLoopAnalyzer.class.getName());

		// The export path is a constant to be edited before running; as written, no such file exists.
		assertEquals(255, run.exitCode);
		assertTrue(run.errorOutput.contains("You need to provide a log file to analyze!"), run.errorOutput);
	}
}

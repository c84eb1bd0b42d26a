package com.melnevo.index.findings.sonarlint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.CommandLineToolRun;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs {@link SonarLintRulesExtractor} from its main. */
class SonarLintRulesExtractorTest {

	@TempDir
	Path tempDir;

	@Test
	void writesRulesReportedByTheEngine() throws Exception {
		File output = tempDir.resolve("sonarlint-rules.json").toFile();

		CommandLineToolRun run = CommandLineToolRun.run(tempDir.toFile(), SonarLintRulesExtractor.class.getName(),
				output.getPath());

		assertEquals(0, run.exitCode, run.errorOutput);
		// The engine is started without analyzer plug-ins, so it reports no rules.
		JsonNode rules = new ObjectMapper().readTree(output);
		assertTrue(rules.isArray());
		assertEquals(0, rules.size());
	}
}

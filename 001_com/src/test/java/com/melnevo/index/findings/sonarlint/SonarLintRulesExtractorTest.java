/*
 * Runs SonarLintRulesExtractor as a command-line tool in a temporary folder and checks the JSON
 * file it writes. The run must exit successfully, and the file must hold the bundled Java
 * analyzer's rule S1481 with its language and message format.
 */
package com.melnevo.index.findings.sonarlint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.CommandLineToolRun;

import java.io.File;
import java.nio.file.Path;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs {@link SonarLintRulesExtractor} from its main. */
class SonarLintRulesExtractorTest {

	@TempDir
	Path tempDir;

	@Test
	void writesRulesOfTheBundledPlugins() throws Exception {
		File output = tempDir.resolve("sonarlint-rules.json").toFile();

		CommandLineToolRun run = CommandLineToolRun.run(tempDir.toFile(), SonarLintRulesExtractor.class.getName(),
				output.getPath());

		// The error output serves as the failure message, so a failed run shows why.
		assertEquals(0, run.exitCode, run.errorOutput);
		// The engine loads the Java analyzer from META-INF/sonar, e.g. its rule on unused local variables.
		JsonNode rules = new ObjectMapper().readTree(output);
		// The output is read as a JSON array of rule objects and searched by id; orElseThrow fails
		// the test if the rule is absent.
		JsonNode unusedLocal = StreamSupport.stream(rules.spliterator(), false)
				.filter(rule -> rule.get("id").asText().equals("java:S1481")).findFirst().orElseThrow();
		assertEquals("JAVA", unusedLocal.get("language").asText());
		// A rule's message ends with its id in parentheses, preceded by a space.
		assertTrue(unusedLocal.get("message").asText().endsWith(" (java:S1481)"));
	}
}

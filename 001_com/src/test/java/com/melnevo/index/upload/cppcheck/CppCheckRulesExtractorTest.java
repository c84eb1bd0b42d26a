/*
 * Writes a cppcheck error list into a temporary directory, runs CppCheckRulesExtractor's main
 * through CommandLineToolRun and reads the JSON array it writes. The rules come out ordered error,
 * style, performance, mapped to RED, YELLOW and OFF, with capitalized categories and the verbose
 * text as description. A second run against the same output path must exit with 1 and leave the
 * written file unchanged.
 */
package com.melnevo.index.upload.cppcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.CommandLineToolRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs {@link CppCheckRulesExtractor} from its main on a small cppcheck error list. */
class CppCheckRulesExtractorTest {

	/** An error list as "cppcheck --errorlist --xml-version=2" writes it, with elements the rules do not use. */
	private static final String ERROR_LIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<results version=\"2\">\n    <cppcheck version=\"2.10\"/>\n    <errors>\n"
			+ "        <error id=\"passedByValue\" severity=\"performance\" msg=\"Pass by reference.\" verbose=\"Parameter is passed by value.\" cwe=\"398\"/>\n"
			+ "        <error id=\"unusedVariable\" severity=\"style\" msg=\"Unused variable: x\" verbose=\"Unused variable: x\" cwe=\"563\">\n"
			+ "            <symbol>x</symbol>\n        </error>\n"
			+ "        <error id=\"nullPointer\" severity=\"error\" msg=\"Null pointer dereference\" verbose=\"Null pointer dereference: p\" cwe=\"476\"/>\n"
			+ "    </errors>\n</results>\n";

	/**
	 * JUnit creates a fresh directory for the test and removes it afterwards. It is both the
	 * tool's working directory and the place of its input and output.
	 */
	@TempDir
	Path tempDir;

	@Test
	void writesRulesOrderedBySeverityAndRefusesExistingOutput() throws Exception {
		File input = tempDir.resolve("errorlist.xml").toFile();
		Files.write(input.toPath(), ERROR_LIST.getBytes(StandardCharsets.UTF_8));
		File output = tempDir.resolve("rules.json").toFile();

		// The arguments after the class name are the input path, then the output path.
		CommandLineToolRun run = CommandLineToolRun.run(tempDir.toFile(), CppCheckRulesExtractor.class.getName(),
				input.getPath(), output.getPath());

		// The error output serves as the failure message, so a crash of the tool shows its cause.
		assertEquals(0, run.exitCode, run.errorOutput);
		JsonNode rules = new ObjectMapper().readTree(output);
		// Only the three error elements become rules; the cppcheck element and the symbol child
		// add none.
		assertEquals(3, rules.size());
		// The error severity maps to RED and is listed first.
		assertRule(rules.get(0), "nullPointer", "RED", "Error", "Null pointer dereference: p");
		assertRule(rules.get(1), "unusedVariable", "YELLOW", "Style", "Unused variable: x");
		assertRule(rules.get(2), "passedByValue", "OFF", "Performance", "Parameter is passed by value.");

		// Saves the first run's output so the file can be shown unchanged after the refused run.
		byte[] written = Files.readAllBytes(output.toPath());
		run = CommandLineToolRun.run(tempDir.toFile(), CppCheckRulesExtractor.class.getName(), input.getPath(),
				output.getPath());

		// Exit code 1 marks the refusal because the output file already exists.
		assertEquals(1, run.exitCode);
		assertTrue(run.errorOutput.contains("Output file already exists."), run.errorOutput);
		assertEquals(new String(written, StandardCharsets.UTF_8),
				new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
	}

	private static void assertRule(JsonNode rule, String id, String severity, String category, String description) {
		assertEquals(id, rule.get("id").asText());
		assertEquals(severity, rule.get("severity").asText());
		assertEquals(category, rule.get("category").asText());
		assertEquals(description, rule.get("description").asText());
	}
}

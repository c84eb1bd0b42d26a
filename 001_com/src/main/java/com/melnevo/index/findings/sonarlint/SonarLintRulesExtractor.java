/*
 * Command-line tool that starts a standalone SonarLint engine in a temporary directory and turns
 * each rule's details into a Rule. When a semicolon-separated mapping file is given, it keeps and
 * recategorizes only the mapped rules. It then sorts the rules by key and writes them as
 * pretty-printed JSON to the output file. Mapping entries are matched on the rule message with
 * double quotes removed, and the group mapping is printed to standard output while the file is
 * read.
 */
package com.melnevo.index.findings.sonarlint;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;

/**
 * Main class to extract rule description from sonar lint into a JSON file.
 */
public class SonarLintRulesExtractor {

	public static void main(String... arguments) throws SolmeRioException {
		if (arguments.length == 0) {
			// exitWithError ends the JVM with status 1, so arguments[0] is never read from an
			// empty argument list.
			exitWithError("Tool expects an output file as parameter.");
		}

		File outputFile = new File(arguments[0]);
		Optional<File> ruleMappingFile = Optional.empty();
		if (arguments.length >= 2) {
			ruleMappingFile = Optional.of(new File(arguments[1]));
		}

		try {
			FileSystemUtils.writeFileUTF8(outputFile, extractRulesJson(ruleMappingFile));
		} catch (IOException e) {
			exitWithError(e.toString());
		}
	}

	private static void exitWithError(String message) {
		System.err.println(message);
		System.exit(1);
	}

	/**
	 * Extracts the SonarLint rules as JSON.
	 *
	 * @param ruleMappingFile additional rule mapping (optional)
	 */
	public static String extractRulesJson(Optional<File> ruleMappingFile) throws SolmeRioException {
		List<Rule> rules = new ArrayList<Rule>();

		File tempDirectory = null;
		try {
			// initialize the engine in a temporary directory
			tempDirectory = Files.createTempDirectory("sonar-lint-rules-extractor").toFile();
			StandaloneSonarLintEngine engine = SonarLintRunner.createEngine(tempDirectory);

			// initialize rule descriptions
			for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
				rules.add(createRule(sonarLintRule));
			}
			engine.stop();
		} catch (IOException e) {
			throw new SolmeRioException(e);
		} finally {
			if (tempDirectory != null) {
				FileSystemUtils.deleteRecursively(tempDirectory);
			}
		}

		// apply the rule mapping if mapping file is present
		if (ruleMappingFile.isPresent()) {
			Set<String> rulesToRemove = new HashSet<>();
			Map<String, RuleMapping> ruleMappings = readRuleMappings(ruleMappingFile.get());
			for (Rule rule : rules) {
				// Lookups use the message with double quotes removed, the same normalization
				// applied to the mapping file's message column when the map is built.
				if (ruleMappings.containsKey(normalizeMessage(rule.message))) {
					RuleMapping ruleMapping = ruleMappings.get(normalizeMessage(rule.message));
					// A matched rule whose mapping has no enablement is dropped. Otherwise the
					// mapping's enablement name and group replace the severity and category set by
					// createRule.
					if (ruleMapping.getEnablement() == null) {
						System.out.println("*** Ignored check: " + rule.message);

						rulesToRemove.add(rule.message);
					} else {
						rule.severity = ruleMapping.getEnablement().name();
						rule.category = ruleMapping.getGroup();
					}
				} else {
					// Rules without a mapping are removed so they don't show up in Melnevo.
					// A warning notifies developers that a rule mapping is needed.
					System.err.println("No rule mapping for " + rule.message
							+ ". Will be removed from the mapping and not show up in Melnevo!");
					rulesToRemove.add(rule.message);
				}
			}

			// remove all rules without a mapping after iterating to not run into
			// 'ConcurrentModificationException'
			rules.removeIf(candidate -> rulesToRemove.contains(candidate.message));
		}

		// Sorting by rule key makes the output order independent of the engine's rule order.
		Collections.sort(rules, Comparator.comparing(candidate -> candidate.id));
		return JsonUtils.serializeToJSONPrettyPrinted(rules);
	}

	private static String normalizeMessage(String message) {
		return message.replace("\"", "");
	}

	private static Map<String, RuleMapping> readRuleMappings(File ruleMappingsFile) throws SolmeRioException {
		Map<String, RuleMapping> ruleMappings = new HashMap<>();

		SetMap<String, String> groupMapping = new SetMap<String, String>();
		// read the rule mapping
		try {
			List<String> lines = FileSystemUtils.readLinesUTF8(ruleMappingsFile);
			for (String line : lines) {
				// Index 2 holds the rule message, 4 the quality indicator, 5 the analysis group
				// and 6 the enablement name. Because String.split drops trailing empty fields, a
				// line whose last columns are empty counts as incomplete. For example, a;b;Foo
				// (k);c;QI;G;RED maps Foo (k) to group G.
				String[] parts = line.split(";");
				if (parts.length >= 7) {
					String analysisGroup = parts[5];
					String qualityIndicator = parts[4];
					EFindingEnablement enablement = EnumUtils.valueOf(EFindingEnablement.class, parts[6]);

					// A later line with the same normalized message replaces the earlier mapping.
					ruleMappings.put(normalizeMessage(parts[2]), new RuleMapping(enablement, analysisGroup));

					groupMapping.add(qualityIndicator, analysisGroup);
				} else {
					System.err.println("Incomplete rule mapping: " + Arrays.toString(parts));
				}
			}
		} catch (IOException e) {
			throw new SolmeRioException(e);
		}

		// print out the group mapping
		for (String qualityIndicator : groupMapping.getKeys()) {
			Set<String> groups = groupMapping.getCollection(qualityIndicator);
			// One line per quality indicator is printed as a call, e.g. insertGroupMappings("QI",
			// "G1", "G2");, listing every group seen with that indicator.
			System.out.println("insertGroupMappings(\"" + qualityIndicator + "\", \""
					+ StringUtils.concat(groups, "\", \"") + "\");");
		}

		return ruleMappings;
	}

	private static Rule createRule(RuleDetails sonarLintRule) {
		Rule result = new Rule();
		result.id = sonarLintRule.getKey();
		// The message is the rule name followed by its key in parentheses; mapping lookups and
		// removals are keyed on this string.
		result.message = sonarLintRule.getName() + " (" + sonarLintRule.getKey() + ")";
		result.description = sonarLintRule.getHtmlDescription();
		result.severity = getEnablement(sonarLintRule).toString();
		result.category = getGroupName(sonarLintRule);
		result.language = getLanguage(sonarLintRule.getLanguageKey()).name();
		return result;
	}

	private static String getGroupName(RuleDetails rule) {
		// The type is split at underscores (CODE_SMELL gives CODE and SMELL), each part goes
		// through toFirstUpper, the parts are joined with spaces, and a slash and the language's
		// readable name are appended.
		return Arrays.stream(rule.getType().split("_")).map(StringUtils::toFirstUpper).collect(Collectors.joining(" "))
				+ "/" + getLanguage(rule.getLanguageKey()).getReadableName();
	}

	private static ELanguage getLanguage(String languageKey) {
		// Both js and ts map to JAVASCRIPT; any other key raises an AssertionError, which aborts
		// the whole extraction.
		switch (languageKey) {
		case "java":
			return ELanguage.JAVA;
		case "js":
		case "ts":
			return ELanguage.JAVASCRIPT;
		case "php":
			return ELanguage.PHP;
		case "kotlin":
			return ELanguage.KOTLIN;
		default:
			throw new AssertionError("Unknown language key: " + languageKey);
		}
	}

	private static EFindingEnablement getEnablement(RuleDetails rule) {
		// CRITICAL and BLOCKER map to RED and MAJOR to YELLOW; every other severity string, such
		// as MINOR, maps to OFF.
		switch (rule.getSeverity()) {
		case "CRITICAL":
		case "BLOCKER":
			return EFindingEnablement.RED;
		case "MAJOR":
			return EFindingEnablement.YELLOW;
		default:
			return EFindingEnablement.OFF;
		}
	}

	/**
	 * Holds one mapping-file entry: the parsed enablement, which the caller checks for null, and
	 * the analysis group.
	 */
	private static class RuleMapping {

		private final EFindingEnablement enablement;

		private final String group;

		public RuleMapping(EFindingEnablement enablement, String group) {
			this.enablement = enablement;
			this.group = group;
		}

		public EFindingEnablement getEnablement() {
			return enablement;
		}

		public String getGroup() {
			return group;
		}

	}
}

package com.melnevo.index.configuration.tools;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.ClangTidySynchronizer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.clang.ClangBinding;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.model.StringOptionDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.text.identifier.CompoundBreaker;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of a clang-tidy analysis run.
 */
public class ClangTidyConfiguration extends ToolConfigurationBase {

	/**
	 * Used with replaceFirst: removes everything up to and including the first "====" underline,
	 * which is the RST title.
	 */
	private static final Pattern DESCRIPTION_REMOVE_HEADING_PATTERN = Pattern.compile("(?s)^.*?====+");
	private static final Pattern DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN = Pattern
			.compile("`[^`]*`\\s+redirects\\s+here\\s+as\\s+an\\s+alias\\s+for\\s+this\\s+check.\\s*");
	/**
	 * Matches from the first "Options" heading or ".. option::" directive to the end of the text,
	 * which splits the options section off the description.
	 */
	private static final Pattern DESCRIPTION_OPTIONS_SECTION_PATTERN = Pattern
			.compile("(?s)\n(Options?\\s*|.. option::.*?)\n.*$");
	/**
	 * The body of an RST code block runs until a blank line followed by a non-indented line, or
	 * until the end of the text.
	 */
	private static final Pattern DESCRIPTION_MATCH_CODE_BLOCKS_PATTERN = Pattern
			.compile("(?s)\n\\.\\. code-block::.*?\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");
	private static final Pattern DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN = Pattern
			.compile("(?s)\n\\.\\. code::.*?\n+(.*?)\r?\n(?=(\\r?\\n\\S|$))");
	/**
	 * Group 1 is the name of the check that an alias documentation page points to.
	 */
	private static final Pattern DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN = Pattern
			.compile("^\\s*(?:The\\s+\\S+\\s+check\\s+is\\s+an\\s+alias,\\s*please\\s+see\\s+|This\\s+check\\s+is\\s+an\\s+alias\\s+for\\s+)`([^ `]+)");
	private static final Pattern DESCRIPTION_MATCH_LINKS_PATTERN = Pattern
			.compile("(?s)`([^`<]+)\\s*<([^<>`]*?)>`_");
	/**
	 * Each option's text runs until the next ".. option" or the end of the options section.
	 */
	private static final Pattern DESCRIPTION_SINGLE_OPTION_PATTERN = Pattern
			.compile("(?s).. option::\\s*(\\S+)\\s*\n(.*?)(?=.. option|$)");

	/** Finding category used by clang-tidy */
	public static final String FINDING_CATEGORY = "clang-tidy";

	/** Check options with their values, keyed by full option name. */
	private final Map<String, String> checkOptions = ClangBinding.getAllClangTidyCheckOptions();

	/**
	 * Mapping from pretty check name to pair of group and enablement value.
	 */
	private final Map<String, Pair<String, EFindingEnablement>> ruleMappings = new HashMap<>();

	/** Mapping from group name to category name. */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/**
	 * Constructor.
	 */
	public ClangTidyConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CLANG_TIDY, FINDING_CATEGORY, null);

		// Sorted option names, used for prefix lookup via binary search
		List<String> sortedCheckOptionNames = CollectionUtils.sort(checkOptions.keySet());

		// Must run before the loop, which skips any check that has no mapping.
		readRuleMappings();

		try {
			for (String checkName : ClangBinding.getAllClangTidyChecks()) {
				String prettyCheckName = makePrettyCheckName(checkName);
				Pair<String, EFindingEnablement> ruleMapping = ruleMappings.get(prettyCheckName);
				if (ruleMapping == null) {
					// ignore unmapped checks
					continue;
				}

				EFindingEnablement enablement = ruleMapping.getSecond();

				Map<String, String> descriptions = loadCheckAndOptionDescriptions(checkName);
				FindingDescriptor finding = new FindingDescriptor(prettyCheckName, tool,
						EnumSet.of(determineCheckLanguage(checkName)), enablement, descriptions.getOrDefault(checkName,
								"No description provided for check " + checkName + " by the Clang-Tidy analyzer project."));
				AnalysisGroupDescriptor group = getGroup(ruleMapping.getFirst());
				registerFinding(finding, group, checkName);

				// The options of the check (e.g. "modernize-replace-auto-ptr.IncludeStyle"
				// for "modernize-replace-auto-ptr") follow the insertion point of the
				// prefix in the sorted list
				String optionPrefix = checkName + ".";
				int index = Collections.binarySearch(sortedCheckOptionNames, optionPrefix);
				// The prefix ends with ".", so it cannot equal an option name, and binarySearch
				// returns -(insertionPoint)-1.
				CCSMAssert.isTrue(index < 0, "Prefix " + optionPrefix + " can not be part of the list!");
				// The loop starts at the insertion point and stops at the first name without the
				// prefix. For example, with the prefix "a-b." it visits "a-b.X" and "a-b.Y" but
				// not "a-bc.Z".
				for (index = -index - 1; index < sortedCheckOptionNames.size()
						&& sortedCheckOptionNames.get(index).startsWith(optionPrefix); ++index) {
					ConfigOptionDescriptorBase option = addCheckOption(sortedCheckOptionNames.get(index),
							optionPrefix, prettyCheckName, descriptions);
					group.add(option);
				}
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException(e);
		}

		autoExpose();
	}

	/** Reads the rule mappings file. */
	private void readRuleMappings() {
		String mappingsFileContent = Resource.of(ClangTidyConfiguration.class, "clang-tidy-mappings.csv").getContent();
		for (String line : StringUtils.splitLines(mappingsFileContent)) {
			// Each line has the form rule;category;group;ENABLEMENT. A shorter line throws an
			// index error, and an unknown enablement makes valueOf throw.
			String[] parts = line.split(";");
			String rule = parts[0];
			String category = parts[1];
			String group = parts[2];
			EFindingEnablement enablement = EFindingEnablement.valueOf(parts[3]);
			ruleMappings.put(rule, new Pair<>(group, enablement));

			// A group may appear on several lines but must always name the same category.
			CCSMAssert.isTrue(!groupToCategory.containsKey(group) || groupToCategory.get(group).equals(category),
					"Contradicting group to category assigment for group " + group + ": " + category + " vs. "
							+ groupToCategory.get(group));
			groupToCategory.put(group, category);
		}
	}

	/**
	 * @param optionName   full name of the option
	 * @param optionPrefix prefix of the full name for the check
	 */
	private ConfigOptionDescriptorBase addCheckOption(String optionName, String optionPrefix, String prettyCheckName,
			Map<String, String> descriptions) {
		// Turns "modernize-replace-auto-ptr.IncludeStyle" into "IncludeStyle", which is then split
		// into "Include Style".
		String simpleName = optionName.substring(optionPrefix.length());
		String prettyName = StringUtils.concat(CompoundBreaker.breakCompound(simpleName, false), " ");

		// An option without documentation gets an empty description.
		String description = descriptions.getOrDefault(optionName, "");
		ConfigOptionDescriptorBase option = new StringOptionDescriptor(prettyCheckName + ": " + prettyName, description,
				false, new IConfigOptionDescriptorBehaviour() {

					@Override
					public void storeValue(Object value) {
						// Writes back into the shared checkOptions map, so configureProject sends
						// the edited value.
						checkOptions.put(optionName, String.valueOf(value));
					}

					@Override
					public Object retrieveValue() {
						return checkOptions.get(optionName);
					}

					@Override
					public String getTypeName() {
						return String.class.getSimpleName();
					}
				});
		addOption(option);
		return option;
	}

	/** Determines the language of a check based on its name. */
	public static ELanguage determineCheckLanguage(String checkName) {
		if (checkName.toLowerCase().contains("objc")) {
			return ELanguage.OBJECTIVE_C;
		}
		return ELanguage.CPP;
	}

	/**
	 * Turn a clang-tidy check name like "misc-non-private-member-variables-in-classes"
	 * into "misc non private member variables in classes"
	 */
	private static String makePrettyCheckName(String checkName) {
		// "cert-err58-cpp" becomes "cert err58 cpp". A "." is also treated as a separator.
		String[] parts = checkName.split("[-.]+");
		return StringUtils.concat(parts, " ");
	}

	/**
	 * Loads and mangles the documentation for the given check and its options.
	 * Returns a mapping of check and option names to descriptions.
	 */
	@VisibleForTesting
	static Map<String, String> loadCheckAndOptionDescriptions(String checkName) throws IOException {
		return loadCheckAndOptionDescriptions(checkName, checkName);
	}

	/**
	 * Loads a description. Recursively resolves aliases.
	 * <p>
	 * The first parameter is the name of the check whose documentation is loaded,
	 * the second one the name used as key in the result map, so that resolved
	 * aliases are still reported under the original check name.
	 */
	private static Map<String, String> loadCheckAndOptionDescriptions(String checkNameForLoading, String checkNameForResultMap)
			throws IOException {
		InputStream docStream = ClangBinding.class.getResourceAsStream("doc/" + checkNameForLoading + ".rst");
		// A missing documentation file gives an empty map, and callers then fall back to a default
		// description.
		if (docStream == null) {
			// some checks may not have documentation
			return Collections.emptyMap();
		}
		String description = FileSystemUtils.readStreamUTF8(docStream);
		docStream.close();

		// options section of the documentation
		String optionsPart = "";

		// separate the options section from the description
		Matcher optionsSectionMatcher = DESCRIPTION_OPTIONS_SECTION_PATTERN.matcher(description);
		// The options are split off first, so the later rewrites apply only to the main
		// description and the options keep their raw RST text.
		if (optionsSectionMatcher.find()) {
			optionsPart = optionsSectionMatcher.group();
			description = optionsSectionMatcher.replaceFirst("");
		}

		// remove documentation section headings from the doc. This will remove the
		// title of the check, but that is fine
		description = DESCRIPTION_REMOVE_HEADING_PATTERN.matcher(description).replaceFirst("");

		// resolve the actual check if this check is an alias
		Matcher aliasRedirectionMatcher = DESCRIPTION_MATCH_ALIAS_REDIRECTION_PATTERN.matcher(description);
		// The recursion keeps the original name as the result key, so the options of the target
		// check are reported under the alias's name. An alias cycle would recurse without end.
		if (aliasRedirectionMatcher.find()) {
			return loadCheckAndOptionDescriptions(aliasRedirectionMatcher.group(1).trim(), checkNameForResultMap);
		}

		// remove notes about other checks redirecting here as an alias
		description = DESCRIPTION_REMOVE_REDIRECT_TARGET_PATTERN.matcher(description).replaceAll("");

		// fix code block formatting
		description = DESCRIPTION_MATCH_CODE_BLOCKS_PATTERN.matcher(description)
				.replaceAll("\n``` cpp\n$1\n```\n");

		description = DESCRIPTION_MATCH_PRE_BLOCKS_PATTERN.matcher(description)
				.replaceAll("\n``` line\n$1\n```\n");

		// convert links to markdown syntax
		description = DESCRIPTION_MATCH_LINKS_PATTERN.matcher(description).replaceAll("[$1]($2)");

		Map<String, String> result = new HashMap<>();
		result.put(checkNameForResultMap, description.trim());

		// extract the single options
		Matcher optionsMatcher = DESCRIPTION_SINGLE_OPTION_PATTERN.matcher(optionsPart);
		while (optionsMatcher.find()) {
			result.put(checkNameForResultMap + "." + optionsMatcher.group(1), optionsMatcher.group(2).trim());
		}

		return result;
	}

	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		String qualityIndicatorName = groupToCategory.get(groupName);
		if (qualityIndicatorName == null) {
			// Groups that have no category in the mapping file are collected in one shared
			// fallback indicator.
			return template.getOrCreateQualityIndicatorTemplate("Uncategorized Clang-Tidy Checks");
		}

		return template.getOrCreateQualityIndicatorTemplate(qualityIndicatorName);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// If no groups are enabled, DON'T create the trigger
		List<String> selectedChecks = getActiveFindingGroupNames();
		// When no group is active, no trigger is created, and the base configuration is also
		// skipped.
		if (selectedChecks.isEmpty()) {
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(ClangTidySynchronizer.class, ETriggerConcurrency.PARALLEL);

		trigger.addBlockParameters("check.name", selectedChecks);
		// All known options are sent, including unedited defaults, not only those of the selected
		// checks.
		trigger.addPairListBlockParameter("check-option.key", "check-option.value", new PairList<>(checkOptions));

		proxy.createTrigger(trigger);
		super.configureProject(proxy);

	}
}

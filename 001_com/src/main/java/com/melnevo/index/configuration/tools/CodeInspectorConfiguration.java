package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.driver.util.PropertyUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.resources.ResourceUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Configuration for the SAP/ABAP Code Inspector */
public class CodeInspectorConfiguration extends ToolConfigurationBase {

	/** Category name */
	public static final String CATEGORY_NAME = "Code Inspector";

	/** Pattern for the message files */
	private static final Pattern CODE_INSPECTOR_MESSAGE_FILES_PATTERN = Pattern
			.compile(".*/code-inspector/sci_messages.*\\.csv");

	/** File with regex patterns that determine the enablement of SCI findings */
	private static final String CODE_INSPECTOR_ENABLEMENT_FILE = "code-inspector/sci_enablement.patterns";

	/** Regexes of rule IDs per finding enablement */
	private final Map<EFindingEnablement, PatternList> ruleEnablementPatterns;

	/** Rules configured for code inspector */
	private final Set<CodeInspectorRule> rules = new HashSet<>();

	/**
	 * Constructor. Loads code inspector message CSV files and adds their
	 * contents to the configuration model.
	 */
	public CodeInspectorConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.CODE_INSPECTOR, CATEGORY_NAME, null);

		try {
			// The enablement map must be filled before any rule is registered, because
			// registration looks up each rule's enablement in it.
			ruleEnablementPatterns = getRuleEnablementRegexes();
			for (Resource rulesResource : getRulesResources()) {
				parseRulesFileAndAddToRules(rulesResource);
			}
		} catch (IOException | ResourceException e) {
			throw new ProjectConfigurationException(e);
		}

		// Registration runs only after all files are parsed, so a rule ID seen in several files is
		// registered once; the set keeps the first rule added for an ID.
		for (CodeInspectorRule rule : rules) {
			rule.registerAsFinding();
		}
	}

	/** Returns the rules resources files */
	private static List<Resource> getRulesResources() {
		Class<CodeInspectorConfiguration> contextClass = CodeInspectorConfiguration.class;
		List<Resource> rulesResources = CollectionUtils.filter(
				ResourceUtils.listResourcesRecursively(contextClass, ""),
				resource -> {
					String absolutePath = resource.getAbsolutePath();
					return CODE_INSPECTOR_MESSAGE_FILES_PATTERN.matcher(
							absolutePath).matches();
				});
		// Sorting fixes the file order, which decides which rule wins when two files share a rule
		// ID.
		Collections.sort(rulesResources);
		return rulesResources;
	}

	/** Parses the rules from the .csv file and adds them to the rules */
	private void parseRulesFileAndAddToRules(Resource rulesResource) {
		List<String> lines = rulesResource.getLines();
		// Index starts at 1 to skip the header line. Rows are split on ';' without regard to
		// quotes, so a semicolon inside a quoted field shifts the columns.
		for (int i = 1; i < lines.size(); i++) {
			String[] columns = lines.get(i).split(";");
			String category = unquote(columns[3]);
			// Rows with an empty category column are skipped and never become rules.
			if (StringUtils.isEmpty(category)) {
				continue;
			}

			String ruleId = unquote(columns[9]);
			String text = unquote(columns[10]);

			rules.add(new CodeInspectorRule(ruleId, category, text));
		}
	}

	/** Returns a map from each enablement to the regexes of its rule IDs */
	private static Map<EFindingEnablement, PatternList> getRuleEnablementRegexes()
			throws IOException {
		Map<EFindingEnablement, PatternList> result = new HashMap<>();

		ListMap<String, String> properties = PropertyUtils.parseCqProperties(Resource.of(
				CodeInspectorConfiguration.class,
				CODE_INSPECTOR_ENABLEMENT_FILE).getLines());
		for (String key : properties.getKeys()) {
			// Each key of the properties file must name an enablement constant.
			EFindingEnablement enablement = EnumUtils.valueOf(
					EFindingEnablement.class, key);

			PatternList patternList = new PatternList();
			List<String> regexes = properties.getCollection(key);
			for (String regex : regexes) {
				patternList.add(Pattern.compile(regex));
			}

			result.put(enablement, patternList);
		}
		return result;
	}

	/** Returns the enablement. Default is yellow (if no pattern matches). */
	private static EFindingEnablement getEnablement(String ruleId,
			Map<EFindingEnablement, PatternList> ruleEnablement) {
		// OFF is checked before RED, so a rule ID matching both is turned off. Both OFF and RED
		// entries must exist in the properties file, since the lookup result is used directly.
		if (ruleEnablement.get(EFindingEnablement.OFF).matchesAny(ruleId)) {
			return EFindingEnablement.OFF;
		}
		if (ruleEnablement.get(EFindingEnablement.RED).matchesAny(ruleId)) {
			return EFindingEnablement.RED;
		}

		return EFindingEnablement.YELLOW;
	}

	/**
	 * Strip the quotes and remove escapings of quotes within quoted string.
	 */
	private static String unquote(String s) {
		// Example: "say ""hi""" becomes say "hi". Only one leading and one trailing quote are
		// removed.
		return StringUtils.stripSuffix(StringUtils.stripPrefix(s, "\""), "\"")
				.replaceAll("\"\"", "\"");
	}

	/** Represents one code inspector rule */
	private class CodeInspectorRule {

		/** Rule ID */
		private final String ruleId;

		/** Rule category */
		private final String category;

		/** Rule message */
		private final String message;

		/** Constructor. */
		public CodeInspectorRule(String ruleId, String category, String message) {
			this.ruleId = ruleId;
			this.category = category;
			this.message = message;
		}

		/** Register rule as finding in config */
		public void registerAsFinding() {
			// Example: message "Missing  check" with ID X1 gives "Missing check (X1)" once runs of
			// whitespace are collapsed to one space.
			String findingName = message + " (" + ruleId + ")";
			findingName = findingName.trim().replaceAll("\\s+", " ");
			FindingDescriptor finding = new FindingDescriptor(findingName,
					EAnalysisTool.CODE_INSPECTOR, EnumSet.of(ELanguage.ABAP),
					getEnablement(ruleId, ruleEnablementPatterns), message);
			finding.setPropertyDescription("Rule ID",
					"The Code Inspector rule ID.");
			registerFinding(finding,
					getGroup(CATEGORY_NAME + ": " + category), ruleId);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return ruleId.hashCode();
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CodeInspectorRule) {
				return ruleId.equals(((CodeInspectorRule) obj).ruleId);
			}
			return false;
		}
	}
}

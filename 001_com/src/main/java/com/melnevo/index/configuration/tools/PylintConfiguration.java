/*
 * Builds the Pylint finding catalog from the bundled messages.txt resource when constructed. Each
 * line starting with ":" names a rule and its id, and the lines up to the next such header form
 * its description. The id's first letter picks a "Pylint <category>" group, and a fixed table
 * gives the default enablement. Only groups whose names mention errors or warnings get a quality
 * indicator.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.base.CaseFormat;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * The pylint rules configuration.
 */
public class PylintConfiguration extends ToolConfigurationBase {

	/** The category name. */
	public static final String CATEGORY_NAME = "Pylint";

	/** The local messages.txt file */
	private static final String PYLINT_MESSAGES_FILE = "pylint/messages.txt";

	/** Contains the manually defined default enablements of certain rules. */
	private static final Map<String, EFindingEnablement> DEFAULT_ENABLEMENT = new HashMap<>();

	/** Pattern for recognizing Pylint rules in the messages.txt file. */
	private static final Pattern PYLINT_RULE_PATTERN = Pattern.compile(":([\\w-]*)\\s\\(([A-Z\\d]+)\\)");

	static {
		// Only the ids listed here are enabled by default; any other id falls back to OFF in
		// getFindingEnablement.
		DEFAULT_ENABLEMENT.put("E0203", EFindingEnablement.RED);
		DEFAULT_ENABLEMENT.put("E0213", EFindingEnablement.RED);
		DEFAULT_ENABLEMENT.put("E0601", EFindingEnablement.RED);
		DEFAULT_ENABLEMENT.put("E0602", EFindingEnablement.RED);
		DEFAULT_ENABLEMENT.put("W0101", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("W0104", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("W0105", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("W0107", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("W0121", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("W0122", EFindingEnablement.RED);
		DEFAULT_ENABLEMENT.put("W0212", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("W0301", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("W0331", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("W0612", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("W0631", EFindingEnablement.RED);
		DEFAULT_ENABLEMENT.put("W0702", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("W0703", EFindingEnablement.RED);
	}

	/** @see PylintConfiguration */
	public PylintConfiguration() throws ProjectConfigurationException {
		// "Python" is passed as the analysis group suffix, unlike PC-lint, which passes null.
		super(EAnalysisTool.PYLINT, CATEGORY_NAME, "Python");

		Resource rulesResource = Resource.of(PylintConfiguration.class, PYLINT_MESSAGES_FILE);

		try {
			List<String> content = rulesResource.getLines();
			// Resource read failures are wrapped so that construction fails with a
			// ProjectConfigurationException.
			readContent(content);
		} catch (ResourceException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Extracts all available Pylint rules from the messages file. */
	private void readContent(List<String> lines) {
		// The index is also advanced inside the body, so description lines consumed there are not
		// visited again as headers.
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);

			// Only header lines start a rule; lines before the first header are skipped, and later
			// non-header lines are consumed as descriptions.
			if (line.startsWith(":")) {
				// For a line such as ":unused-variable (W0612)", group 1 yields "unused-variable"
				// and group 2 yields "W0612"; find() lets other text follow the match.
				Matcher matcher = PYLINT_RULE_PATTERN.matcher(line);
				CCSMAssert.isTrue(matcher.find(), "No rule found in this line: " + line);

				String ruleName = matcher.group(1);
				String ruleId = matcher.group(2);
				// For example, id "W0612" gives the category "Pylint warnings", which later
				// becomes the group name.
				String category = "Pylint " + getCategory(ruleId);

				StringBuilder description = new StringBuilder();
				while (true) {
					// Stops at the end of the file or at the next header, so each description
					// covers exactly the lines between two headers.
					if (i + 1 >= lines.size() || lines.get(i + 1).startsWith(":")) {
						break;
					}
					// Lines are trimmed and appended with no separator, so the words at a line
					// break are joined without a space.
					description.append(lines.get(i + 1).trim());
					// Advancing i here marks the line as consumed, so the outer loop resumes at
					// the next header.
					i++;
				}

				// A header directly followed by another header, or ending the file, fails this
				// assertion.
				CCSMAssert.isFalse(description.length() == 0, "Every finding type should have a description.");

				createFindingType(ruleName, ruleId, description.toString(), category);
			}
		}
	}

	/** Creates a new finding type. */
	private void createFindingType(String ruleName, String ruleId, String description, String category) {
		// "unused-variable" becomes "UnusedVariable" here, and the next line turns it into "Unused
		// Variable".
		String niceRuleName = CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_CAMEL, ruleName);
		niceRuleName = niceRuleName.replaceAll("([a-z])([A-Z])", "$1 $2");

		// The displayed name becomes, for example, "Unused Variable (W0612)", while the
		// registration key below keeps the raw "unused-variable (W0612)".
		FindingDescriptor descriptor = new FindingDescriptor(
				niceRuleName + " (" + ruleId + ")", tool, EnumSet.of(ELanguage.PYTHON),
				getFindingEnablement(ruleId),
				description);

		AnalysisGroupDescriptor group = getGroup(category);

		registerFinding(descriptor, group, ruleName + " (" + ruleId + ")");
	}

	/** The category of the rule from its id. */
	private static String getCategory(String ruleId) {
		// Only the first character is checked, so any id starting with a letter other than W, E,
		// C, F or R lands in "info".
		if (ruleId.startsWith("W")) {
			return "warnings";
		} else if (ruleId.startsWith("E")) {
			return "errors";
		} else if (ruleId.startsWith("C")) {
			return "conventions";
		} else if (ruleId.startsWith("F")) {
			return "analysis problems";
		} else if (ruleId.startsWith("R")) {
			return "refactoring";
		}
		return "info";
	}

	/** @see #DEFAULT_ENABLEMENT */
	private static EFindingEnablement getFindingEnablement(String ruleId) {
		// An id not in DEFAULT_ENABLEMENT is still registered, just disabled.
		if (DEFAULT_ENABLEMENT.containsKey(ruleId)) {
			return DEFAULT_ENABLEMENT.get(ruleId);
		}

		return EFindingEnablement.OFF;
	}

	/** {@inheritDoc} */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// Quality indicators are only created for error and warning findings.
		if (!groupName.contains("errors") && !groupName.contains("warnings")) {
			return null;
		}

		return super.determineQualityIndicator(template, groupName);
	}

}

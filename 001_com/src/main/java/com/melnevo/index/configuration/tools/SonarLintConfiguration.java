/*
 * Configures SonarLint with rules from the SonarLint message manager, each finding taking its
 * language from the rule's own language field. A static table maps SonarLint rule group names onto
 * quality indicator names. Groups not in the table go to a shared "Uncategorized SonarLint Checks"
 * indicator, created on demand. At project configuration a parallel SonarLintRunner trigger
 * receives the names of the active finding groups. Nothing is added when no group is active.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.findings.sonarlint.SonarLintRunner;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

public class SonarLintConfiguration extends RuleBasedToolConfigurationBase {

	public static final String FINDING_CATEGORY = "sonarlint";

	/** Maps SonarLint's rule groups to quality indicator names. */
	private static final Map<String, String> GROUP_TO_QUALITY_INDICATOR_MAPPING = new HashMap<>();
	static {
		// Each call assigns several group names to one indicator; since put overwrites, a name
		// listed under two indicators would keep the later one.
		insertGroupMappings("Comprehensibility", "Bad Practice", "Modernization", "Test Smells", "Formatting",
				"Member Ordering", "Naming", "Design Flaws", "Unused Code");

		insertGroupMappings("Testability", "Hard-coded Configuration");

		insertGroupMappings("Efficiency", "Memory Performance", "Runtime Performance");

		insertGroupMappings("Redundancy", "Redundant Literals", "Code Duplication/Clones");

		insertGroupMappings("Documentation", "Comment Quality", "Commented-out Code", "Licensing Headers",
				"Comment Completeness", "Task tags", "Malformed Comments");

		insertGroupMappings("Correctness", "Deprecated/Critical APIs", "Name Shadowing", "Discouraged APIs",
				"Concurrency", "Disabled Tests", "Possible Bugs", "Error-prone Practices", "Compatibility",
				"Performance", "Resource Leaks", "API Misuse");

		insertGroupMappings("Error Handling", "Logging", "Exception Design", "Imprecise Handling",
				"Imprecise Signalling", "Assertions");

		insertGroupMappings("Structure", "Excessive Parameters", "File Length", "Method/Function Length",
				"Module Length", "Excessive Members", "Nesting Depth", "Complexity");

		insertGroupMappings("Security", "Insufficient Authority Checks", "Critical and Suspicious Statements",
				"Hard-coded Credentials", "External Entities", "Unsanitized User Input", "Directory Traversal",
				"Weak Cryptography", "Potential Injection", "Automated Code Manipulation", "Cross-Client Access");

	}

	/**
	 * Private and called only from the static initializer, so the map is filled before any
	 * instance exists.
	 */
	private static void insertGroupMappings(String qualityIndicator, String... groupNames) {
		for (String group : groupNames) {
			GROUP_TO_QUALITY_INDICATOR_MAPPING.put(group, qualityIndicator);
		}
	}

	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		// The language string must exactly match an ELanguage constant name; a null value makes
		// valueOf throw NullPointerException and an unknown one IllegalArgumentException. Either
		// happens during the base constructor's registration.
		return ELanguage.valueOf(rule.language);
	}

	/**
	 * We know the available rules at compile time. Therefore we create all finding descriptors in the constructor.
	 */
	public SonarLintConfiguration() throws ProjectConfigurationException {
		// Passing the manager makes the base constructor register every SonarLint rule here.
		super(SonarLintMessageManager.getInstance(), EAnalysisTool.SONAR_LINT, null);
	}

	/**
	 * If the group name is contained in {@link #GROUP_TO_QUALITY_INDICATOR_MAPPING}, it is mapped to the corresponding
	 * quality indicator. If the group cannot be found, the finding group is assigned to the quality indicator
	 * "Uncategorized SonarLint Checks", which is then created on the spot.
	 */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// The lookup is exact and case-sensitive, e.g. "Naming" yields "Comprehensibility" and
		// "Logging" yields "Error Handling", while "naming" falls to the uncategorized indicator.
		String qualityIndicatorName = GROUP_TO_QUALITY_INDICATOR_MAPPING.get(groupName);
		if (qualityIndicatorName == null) {
			return template.getOrCreateQualityIndicatorTemplate("Uncategorized SonarLint Checks");
		}
		return template.getOrCreateQualityIndicatorTemplate(qualityIndicatorName);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames();

		// The early return also skips super.configureProject, so the base class adds nothing to
		// the project in this case.
		if (selectedChecks.isEmpty()) {
			// do not add the trigger if no checks are selected
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(SonarLintRunner.class, ETriggerConcurrency.PARALLEL);
		// The whole list of active group names goes to the runner under the check.name parameter.
		triggerBuilder.addBlockParameters("check.name", selectedChecks);
		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

}

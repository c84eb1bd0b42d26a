/*
 * Serves SonarLint rules from one bundled JSON resource, using the rule id as findings group name,
 * the category as analysis group name and the severity text as enablement. getInstance creates the
 * shared instance on first call under the class lock and returns it afterwards.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * SonarLint specific message related behavior.
 */
public class SonarLintMessageManager extends RuleBasedMessageManagerBase {

	/** The singleton instance. */
	private static SonarLintMessageManager instance;
	public static final String SONARLINT_RULES_JSON_FILE = "sonarlint/sonarlint-rules.json";

	/** Constructor. */
	protected SonarLintMessageManager() throws ProjectConfigurationException {
		super("sonarlint", SONARLINT_RULES_JSON_FILE);
	}

	/** Returns the singleton instance. */
	public static synchronized SonarLintMessageManager getInstance() throws ProjectConfigurationException {
		// If the constructor throws, instance stays null, so the next call tries loading again.
		if (instance == null) {
			instance = new SonarLintMessageManager();
		}
		return instance;
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.id;
	}

	/** {@inheritDoc} */
	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		return rule.category;
	}

	/** {@inheritDoc} */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		return EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, rule.severity);
	}
	
	@Override
	public String getFindingsDescriptorNameFor(Rule rule) {
		// Unlike the base form "message (id)", returns only the message.
		return rule.message;
	}
}

/*
 * Maps Cppcheck rules, loaded by the base class from a bundled JSON resource and looked up by id,
 * to findings group names, analysis group names and enablements. getInstance lazily builds one
 * shared manager over the default rules file under the class lock, while
 * createVersion55MessageManager builds a new, unshared manager over a separate rules file.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * C/C++ specific message related behavior.
 */
public class CppcheckMessageManager extends RuleBasedMessageManagerBase {

	/** The singleton instance. */
	private static CppcheckMessageManager instance;
	private static final String CPPCHECK_RULES_JSON_FILE = "cppcheck/cppcheck-rules.json";
	private static final String CATEGORY_NAME = "Cppcheck";

	/** Constructor. */
	protected CppcheckMessageManager() throws ProjectConfigurationException {
		// Delegates to the private constructor so the shared and version-specific managers load
		// their rules the same way.
		this(CPPCHECK_RULES_JSON_FILE);
	}

	private CppcheckMessageManager(String rulesJsonFile) throws ProjectConfigurationException {
		super(CATEGORY_NAME, rulesJsonFile);
	}

	/** Returns the singleton instance. */
	public static synchronized CppcheckMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new CppcheckMessageManager();
		}
		return instance;
	}

	/**
	 * Returns the version 5.5 specific message manager.
	 * 
	 * @throws ProjectConfigurationException
	 *             in case we failed to create the message manager
	 */
	public static CppcheckMessageManager createVersion55MessageManager() throws ProjectConfigurationException {
		// Not cached: each call reads and parses the rules file again.
		return new CppcheckMessageManager("cppcheck/cppcheck-rules-5.5.json");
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
		// Matches the severity text to an enablement constant regardless of case, so "yellow" and
		// "Yellow" both give YELLOW.
		return EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, rule.severity);
	}
}

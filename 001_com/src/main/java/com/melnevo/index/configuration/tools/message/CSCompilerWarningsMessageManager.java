package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * CS compiler specific warnings related behavior.
 */
public class CSCompilerWarningsMessageManager extends RulePrefixMessageManagerBase {

	/** Path to JSON file with CSCompiler rules. */
	private static final String COMPILER_WARNINGS_JSON_FILE = "cs-compiler/cscompiler-rules.json";

	/** Path to JSON file with legacy CSCompiler rules. */
	private static final String COMPILER_LEGACY_WARNINGS_JSON_FILE = "cs-compiler/cscompiler-legacy-rules.json";

	/** The category name to use for CSCompiler-specific rules. */
	public static final String CATEGORY_NAME = "CSCompiler";

	/** Prefix of rule ids */
	private static final String RULE_PREFIX = "CS";

	/** The singleton instance. */
	private static CSCompilerWarningsMessageManager instance;

	/** Constructor. */
	private CSCompilerWarningsMessageManager() throws ProjectConfigurationException {
		// The legacy file is loaded first, so a rule in the current file replaces a legacy rule
		// with the same id.
		super(CATEGORY_NAME, RULE_PREFIX, COMPILER_LEGACY_WARNINGS_JSON_FILE, COMPILER_WARNINGS_JSON_FILE);
	}

	/** Returns the singleton instance. */
	public static synchronized CSCompilerWarningsMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new CSCompilerWarningsMessageManager();
		}
		return instance;
	}

	/** {@inheritDoc} */
	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		// For example, category "Usage" gives "Compiler warning Usage". A null category gives
		// "Compiler warning null".
		return "Compiler warning " + rule.category;
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.id;
	}

	/** {@inheritDoc} */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Every compiler warning is yellow whatever its severity.
		return EFindingEnablement.YELLOW;
	}
}

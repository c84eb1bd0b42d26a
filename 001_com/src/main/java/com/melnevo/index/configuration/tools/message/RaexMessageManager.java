package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.string.StringUtils;

/** Raex findings specific message related behavior. */
public class RaexMessageManager extends RuleBasedMessageManagerBase {

	/** Path to JSON file with RAEX rules. */
	private static final String RAEX_WARNINGS_JSON_FILE = "raex/raex-rules.json";

	/** The category name to use for Raex-specific rules. */
	public static final String CATEGORY_NAME = "RA\u00cbX";

	/** The singleton instance. */
	private static RaexMessageManager instance;

	/** Constructor. */
	private RaexMessageManager() throws ProjectConfigurationException {
		super(CATEGORY_NAME, RAEX_WARNINGS_JSON_FILE);
	}

	/** Returns the singleton instance. */
	public static synchronized RaexMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new RaexMessageManager();
		}
		return instance;
	}

	/** {@inheritDoc} */
	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		if (StringUtils.isEmpty(rule.type)) {
			// For example, category "Naming" with no type gives "Naming (RAËX)", and with type
			// "Style" gives "Naming (RAËX: Style)".
			return rule.category + " (" + CATEGORY_NAME + ")";
		} else {
			return rule.category + " (" + CATEGORY_NAME + ": " + rule.type + ")";
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.id;
	}

	/** {@inheritDoc} */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Error-level findings are red, all others yellow.
		if (rule.severity != null && rule.severity.equalsIgnoreCase("Error")) {
			// The severity comparison ignores case, and a null severity falls through to yellow.
			return EFindingEnablement.RED;
		} else {
			return EFindingEnablement.YELLOW;
		}
	}

}

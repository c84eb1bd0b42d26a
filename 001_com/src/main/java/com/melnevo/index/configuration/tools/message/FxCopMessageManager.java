package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * .Net specific message related behavior.
 */
public class FxCopMessageManager extends RulePrefixMessageManagerBase {

	/** Path to JSON file with FxCop rules. */
	private static final String FXCOP_RULES_JSON_FILE = "fxcop/fxcop-rules.json";

	/** The category name to use for FXCop-specific rules. */
	private static final String CATEGORY_NAME = "FxCop";

	/** The rule category name prefix of Microsoft rules. */
	private static final String RULE_CATEGORY_MICROSOFT_PREFIX = "Microsoft.";

	/** Prefix of rule ids */
	private static final String RULE_PREFIX = "CA";

	/** Enablement of the rules that are not off by default, indexed by rule id. */
	private static final Map<String, EFindingEnablement> DEFAULT_ENABLEMENT = new HashMap<>();

	/** The singleton instance. */
	private static FxCopMessageManager instance;

	/** Constructor. */
	private FxCopMessageManager() throws ProjectConfigurationException {
		super(CATEGORY_NAME, RULE_PREFIX, FXCOP_RULES_JSON_FILE);
	}

	/** Returns the singleton instance. */
	public static synchronized FxCopMessageManager getInstance() throws ProjectConfigurationException {
		if (instance == null) {
			instance = new FxCopMessageManager();
		}
		return instance;
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.type + " (" + rule.id + ")";
	}

	/** {@inheritDoc} */
	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		// For example, "Microsoft.Design " becomes "Design". A category without the prefix is only
		// trimmed.
		return StringUtils.stripPrefix(rule.category, RULE_CATEGORY_MICROSOFT_PREFIX).trim();
	}

	/** {@inheritDoc} */
	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Rules missing from this table are off by default.
		if (DEFAULT_ENABLEMENT.containsKey(rule.id)) {
			return DEFAULT_ENABLEMENT.get(rule.id);
		}
		return EFindingEnablement.OFF;
	}

	static {
		// Only these ids are enabled by default, and the red ones are the most severe. Ids must
		// match the rule ids exactly, including the "CA" prefix.
		DEFAULT_ENABLEMENT.put("CA1012", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1048", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1801", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1802", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1804", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1811", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1821", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1823", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA2111", EFindingEnablement.RED);
		DEFAULT_ENABLEMENT.put("CA2212", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA2218", EFindingEnablement.RED);
		DEFAULT_ENABLEMENT.put("CA2223", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA2230", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA2242", EFindingEnablement.RED);
	}
}

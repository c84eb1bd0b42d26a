package com.melnevo.index.report.roslyn;

import com.melnevo.index.configuration.tools.message.CSCompilerWarningsMessageManager;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.configuration.tools.message.FxCopMessageManager;
import com.melnevo.index.configuration.tools.message.IMessageManager;
import com.melnevo.index.configuration.tools.message.RulePrefixMessageManagerBase;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides the correct message manager for a certain rule for the Roslyn
 * importer.
 */
public class RoslynMessageManagerProvider {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A pattern representing a rule key, i.e.:
	 * <em>[A-Z]{2,3}[0-9]+</em>, with the prefix (group 1) restricted to 2 or 3
	 * upper case letters.
	 * 
	 * Examples: CC0023, MA1234, SA123.
	 **/
	private static final Pattern RULE_PREFIX_PATTERN = Pattern.compile("([A-Z]{2,3})[0-9]+");
	private final Map<String, RulePrefixMessageManagerBase> rulePrefixToMessageManager;

	/**
	 * Instantiates all necessary {@link IMessageManager}s required for the Roslyn
	 * findings.
	 */
	public RoslynMessageManagerProvider() throws ProjectConfigurationException {
		CCSMAssert.isNotNull(LOGGER, "Message manager provider requires a non-null logger.");

		// Rule prefixes are the map keys, so two managers with the same prefix would leave only
		// one of them registered.
		Set<RulePrefixMessageManagerBase> messageManagers = CollectionUtils.asHashSet(FxCopMessageManager.getInstance(),
				CSCompilerWarningsMessageManager.getInstance());
		rulePrefixToMessageManager = new HashMap<>();
		for (RulePrefixMessageManagerBase messageManager : messageManagers) {
			rulePrefixToMessageManager.put(messageManager.getRulePrefix(), messageManager);
		}
	}

	/**
	 * Returns the message manager and null if no message manager was responsible
	 * for the given rule.
	 */
	public IMessageManager getMessageManger(String ruleId, ExternalFindingsGroupDescriptionIndex externalFindingsIndex)
			throws SolmeRioException {
		// A null prefix means the rule id does not match the pattern; the lookup then goes
		// straight to the external tool fallback.
		String prefix = getPrefix(ruleId);
		IMessageManager messageManager = null;
		if (prefix != null) {
			messageManager = rulePrefixToMessageManager.get(prefix);
		}

		// A manager found by prefix is used only if it actually knows the full rule id; otherwise
		// the generic Roslyn manager built from the imported external descriptions is tried.
		if (messageManager == null || !messageManager.hasRule(ruleId)) {
			// Fall back to external analysis tool message manager
			EAnalysisTool tool = EAnalysisTool.ROSLYN;
			messageManager = ExternalAnalysisToolMessageManager.getInstance(tool,
					externalFindingsIndex.getDescriptions(tool));
		}

		// Return if a message manager was found and it knows the rule
		if (messageManager != null && messageManager.hasRule(ruleId)) {
			return messageManager;
		}

		return null;
	}

	/** Return prefix if the given rule matches {@link #RULE_PREFIX_PATTERN}. */
	private static String getPrefix(String ruleId) {
		Matcher matcher = RULE_PREFIX_PATTERN.matcher(ruleId);
		// matches() requires the whole rule id to fit, so "CA1234x" or "ca1234" yield no prefix.
		// Example: "SA123" gives prefix "SA".
		if (matcher.matches()) {
			return matcher.group(1);
		}
		LOGGER.error("Rule '" + ruleId + "' doesn't match the expected pattern '" + RULE_PREFIX_PATTERN.pattern() + "'.");
		return null;
	}
}

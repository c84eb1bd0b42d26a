/*
 * Configures FxCop findings from the rules of the FxCopMessageManager singleton through
 * RuleBasedToolConfigurationBase, overriding only the choice of quality indicator and the
 * supported language.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.FxCopMessageManager;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/**
 * A configuration of FxCop rules as explicit or disabled findings
 */
public class FxCopConfiguration extends RuleBasedToolConfigurationBase {

	/** @see FxCopConfiguration */
	public FxCopConfiguration() throws ProjectConfigurationException {
		super(FxCopMessageManager.getInstance(), EAnalysisTool.FXCOP, "FxCop");
	}

	/** @see RuleBasedToolConfigurationBase#determineQualityIndicator(ConfigurationTemplate, String) */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(
			ConfigurationTemplate template, String groupName) {
		// The "Naming" group gets its own quality indicator named "Naming"; every other group
		// falls back to the base class choice.
		if ("Naming".equals(groupName)) {
			return template.getOrCreateQualityIndicatorTemplate("Naming");
		}
		return super.determineQualityIndicator(template, groupName);
	}

	/** @see RuleBasedToolConfigurationBase#getSupportedLanguage(Rule) */
	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		// Every rule is tagged C#, whatever the rule argument holds, so the argument is not
		// inspected.
		return ELanguage.CS;
	}

}

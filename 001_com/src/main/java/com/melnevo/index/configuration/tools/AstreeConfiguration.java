/*
 * Sets up Astree as a rule-based tool that uses the AstreeMessageManager singleton and the display
 * name "Astree". getSupportedLanguage ignores its rule argument, so every Astree rule is tied to
 * C++ only.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.AstreeMessageManager;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Configuration for Astree integration.
 */
public class AstreeConfiguration extends RuleBasedToolConfigurationBase {

	/**
	 * Constructor.
	 */
	protected AstreeConfiguration() throws ProjectConfigurationException {
		super(AstreeMessageManager.getInstance(), EAnalysisTool.ASTREE, "Astree");
	}

	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		return ELanguage.CPP;
	}
}

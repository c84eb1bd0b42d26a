/*
 * Sets up C# compiler warnings as a rule-based tool that uses the CSCompilerWarningsMessageManager
 * singleton and the display name "C# Compiler". getSupportedLanguage ignores its rule argument, so
 * every warning rule is tied to C# only.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.CSCompilerWarningsMessageManager;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

public class CSCompilerWarningsConfiguration extends RuleBasedToolConfigurationBase {

	public CSCompilerWarningsConfiguration() throws ProjectConfigurationException {
		super(CSCompilerWarningsMessageManager.getInstance(), EAnalysisTool.CS_COMPILER, "C# Compiler");
	}

	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		return ELanguage.CS;
	}
}

/*
 * Declares the Cppcheck rule-based tool configuration, which takes its rules from the shared
 * Cppcheck message manager and assigns every rule to C++.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Configuration for Cppcheck.
 */
public class CppcheckConfiguration extends RuleBasedToolConfigurationBase {

    /**
     * Constructor.
     */
    protected CppcheckConfiguration() throws ProjectConfigurationException {
        super(CppcheckMessageManager.getInstance(), EAnalysisTool.CPPCHECK,
                "Cppcheck");
    }

    /**
     * All Cppcheck rules apply to C++.
     */
    @Override
    protected ELanguage getSupportedLanguage(Rule rule) {
        // The rule argument is ignored, so no Cppcheck rule is ever offered for any other
        // language.
        return ELanguage.CPP;
    }

}

/*
 * Registers a factory for each analysis tool's configuration with the base contributor, keyed by
 * the matching EAnalysisTool. Most use a no-argument constructor reference. ABAPLint is added only
 * when its feature toggle is on at construction time. Custom metrics and the custom findings tools
 * use lambdas so they can pass the inherited globalStorageSystem.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Analysis tools that have their own configuration classes. */
public class AnalysisToolsContributor extends AnalysisContributorBase {

	/** Constructor */
	public AnalysisToolsContributor() {

		registerContributor(FindbugsConfiguration::new, EAnalysisTool.FINDBUGS);
		registerContributor(StyleCopConfiguration::new, EAnalysisTool.STYLECOP);
		registerContributor(ClangConfiguration::new, EAnalysisTool.CLANG);
		registerContributor(ClangTidyConfiguration::new, EAnalysisTool.CLANG_TIDY);
		registerContributor(SonarLintConfiguration::new, EAnalysisTool.SONAR_LINT);
		registerContributor(PCLintConfiguration::new, EAnalysisTool.PC_LINT);
		registerContributor(FxCopConfiguration::new, EAnalysisTool.FXCOP);
		registerContributor(SPCopConfiguration::new, EAnalysisTool.SPCOP);
		registerContributor(CSCompilerWarningsConfiguration::new, EAnalysisTool.CS_COMPILER);
		registerContributor(PylintConfiguration::new, EAnalysisTool.PYLINT);
		registerContributor(CodeInspectorConfiguration::new, EAnalysisTool.CODE_INSPECTOR);
		registerContributor(ESLintConfiguration::new, EAnalysisTool.ESLINT);
		registerContributor(TSLintConfiguration::new, EAnalysisTool.TSLINT);
		// The toggle is read once here, so switching it later has no effect on an already built
		// contributor.
		if (EFeatureToggle.ENABLE_ABAP_LINT.isEnabled()) {
			registerContributor(ABAPLintConfiguration::new, EAnalysisTool.ABAPLINT);
		}
		// A lambda is needed because this configuration needs globalStorageSystem, and the field
		// is read each time the factory runs rather than when it is registered.
		registerContributor(() -> new CustomExternalMetricsConfiguration(globalStorageSystem),
				EAnalysisTool.CUSTOM_METRICS);
		registerContributor(CppcheckConfiguration::new, EAnalysisTool.CPPCHECK);
		registerContributor(AstreeConfiguration::new, EAnalysisTool.ASTREE);
		registerContributor(ModelAdvisorConfiguration::new, EAnalysisTool.MODEL_ADVISOR);
		registerContributor(RaexConfiguration::new, EAnalysisTool.RAEX);

		// Each lambda captures its own loop value, so every tool in CUSTOM_FINDINGS_TOOLS gets a
		// factory that builds a configuration for that same tool.
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			registerContributor(() -> new ExternalAnalysisFindingsConfiguration(tool, globalStorageSystem), tool);
		}
	}
}

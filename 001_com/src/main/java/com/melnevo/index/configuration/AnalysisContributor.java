/*
 * Builds the list of analysis configuration contributors from which the indexing engine
 * configuration is put together, and offers a shared lookup for the code anomalies quality
 * indicator. The constructor registers each contributor as a no-argument constructor reference, so
 * the base class creates the instances and this class never does. Some registrations pass a
 * language, which ties that contributor to C# or Simulink. Others go through the code-only
 * registration method. Contributors from the Simulink and audit packages are registered alongside
 * those from this package.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseAnalysisConfiguration;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralAnalysisConfiguration;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisConfiguration;
import com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionAnalysisConfiguration;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/**
 * {@link org.solmerio.engine.index.configuration.AnalysisContributor} that adds the
 * Melnevo specific analysis parts to the indexing engine configuration.
 */
@SuppressWarnings("unchecked")
public class AnalysisContributor extends AnalysisContributorBase {

	/** Quality indicator that shows possible problems that can be found by the findings */
	public static final String CODE_ANOMALIES_QI_NAME = "Code Anomalies";

	/**
	 * The contributors are handed to the base class in the order of the calls below, and nothing
	 * here reorders them.
	 */
	public AnalysisContributor() {
		registerContributor(CoreConfiguration::new);
		registerContributor(PreCommitAnalysisConfiguration::new);
		registerContributor(ArchitectureAnalysisConfiguration::new);
		registerContributor(NamingConventionConfiguration::new);
		registerCodeOnlyContributor(CommentedOutCodeAnalysisConfiguration::new);
		registerContributor(TestCoverageConfiguration::new);
		// This is the only contributor registered with ELanguage.CS.
		registerContributor(CSFormattingConfiguration::new, ELanguage.CS);

		registerCodeOnlyContributor(ChecksConfiguration::new);

		// All three Simulink contributors are registered with ELanguage.SIMULINK instead of
		// through the language-free overload used for most other entries.
		registerContributor(SimulinkAnalysisConfiguration::new, ELanguage.SIMULINK);
		registerContributor(SimulinkNamingConventionAnalysisConfiguration::new, ELanguage.SIMULINK);
		registerContributor(SimulinkCloneConfiguration::new, ELanguage.SIMULINK);

		registerContributor(DataflowAnalysisConfiguration::new);
		registerContributor(TaintAnalysisConfiguration::new);
		registerContributor(TestGapConfiguration::new);
		registerContributor(TestImpactConfiguration::new);
		registerCodeOnlyContributor(RedundantLiteralAnalysisConfiguration::new);
		registerCodeOnlyContributor(CopyrightLicenseAnalysisConfiguration::new);
		registerContributor(TeamAnalysisConfiguration::new);
		registerContributor(InconsistentCloneChangeAlertConfiguration::new);
		registerCodeOnlyContributor(ReviewAnalysisConfiguration::new);
	}

	/**
	 * Retrieves the {@link QualityIndicatorTemplate} for the "Code Anomalies" indicator from the
	 * {@link ConfigurationTemplate}, or creates it if it doesn't exist, yet.
	 */
	public static QualityIndicatorTemplate getOrCreateCodeAnomaliesIndicator(
			ConfigurationTemplate template) {
		// The name constant is the only key used, so every contributor that adds to the code
		// anomalies indicator through this method reaches the same indicator for a given template.
		return template.getOrCreateQualityIndicatorTemplate(CODE_ANOMALIES_QI_NAME);
	}

}

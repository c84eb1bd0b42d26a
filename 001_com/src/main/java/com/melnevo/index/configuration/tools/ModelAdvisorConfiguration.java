package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/**
 * A configuration of Simulink Model Advisor findings. Findings for checks that
 * are not supported by the report parser are disabled by default.
 */
public class ModelAdvisorConfiguration extends ToolConfigurationBase {

	/** The category name for the Simulink Model Advisor findings */
	public static final String MODEL_ADVISOR_FINDING_CATEGORY = "Model Advisor";

	/** Creates the configuration */
	public ModelAdvisorConfiguration() {
		super(EAnalysisTool.MODEL_ADVISOR, MODEL_ADVISOR_FINDING_CATEGORY,
				EAnalysisTool.MODEL_ADVISOR.getName());

		// Iterates every enum constant, so each new check is registered automatically with AUTO
		// enablement and an empty description.
		for (EModelAdvisorCheck modelAdvisorCheck : EModelAdvisorCheck.values()) {
			// The catch-all entry for unparsed checks is registered but off by default, with an
			// explanatory description.
			if (modelAdvisorCheck == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				registerCheck(EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK.getName(),
						EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK.getGroup(),
						"Generates findings for checks that are not supported by Melnevo's report parser.",
						EFindingEnablement.OFF);
			} else if (modelAdvisorCheck == EModelAdvisorCheck.NORDEX_MODEL_METRICS
					&& !EFeatureToggle.ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM.isEnabled()) {
				// model metrics findings are only registered if the corresponding feature toggle is enabled
			} else {
				registerCheck(modelAdvisorCheck.getName(), modelAdvisorCheck.getGroup(), "", EFindingEnablement.AUTO);
			}
		}
	}

	/** Registers a finding for the Model Advisor check */
	private void registerCheck(String descriptorName, String groupName, String description,
			EFindingEnablement defaultFindingEnablement) {
		FindingDescriptor finding = new FindingDescriptor(descriptorName, EAnalysisTool.MODEL_ADVISOR,
				EnumSet.of(ELanguage.SIMULINK), defaultFindingEnablement, description);
		registerFinding(finding, getGroup(groupName), descriptorName);
	}

	/** @see ToolConfigurationBase#determineQualityIndicator(ConfigurationTemplate, String) */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// All groups map to a single quality indicator named after the category, ignoring the
		// group name.
		return template.getOrCreateQualityIndicatorTemplate(MODEL_ADVISOR_FINDING_CATEGORY);
	}

}

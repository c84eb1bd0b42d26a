/*
 * Contributes one "Commented-out code" finding for every language except COBOL, enabled as YELLOW
 * by default. configureProject creates a parallel GeneralFindingsSynchronizer trigger and adds the
 * finding to the findings schema under "Comments". registerQualityIndicators registers a "Bad
 * practice" group, which holds the finding unless COBOL is the only selected language, and adds it
 * to the shared code anomalies indicator.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.findings.GeneralFindingsSynchronizer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

public class CommentedOutCodeAnalysisConfiguration extends AnalysisConfigurationBase {

	private final FindingDescriptor commentedCodeFinding = new FindingDescriptor(
			"Commented-out code",
			EAnalysisTool.MELNEVO,
			EnumSet.complementOf(EnumSet.of(ELanguage.COBOL)), // all languages except COBOL
			EFindingEnablement.YELLOW,
			"Commented-out code makes it hard for a reader to determine whether the code can be deleted or is just commented out temporarily. In the context of version control systems, commented-out code should not be necessary. Detecting commented-out code is performed heuristically, by looking for code-like patterns, such as trailing semicolons or many operators. If your commenting style uses these frequently also for non-code comments, consider disabling this check.");

	public CommentedOutCodeAnalysisConfiguration() {
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(GeneralFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		proxy.createTrigger(trigger);

		configureFindingsSchema(proxy);
	}

	/** Configures the findings schema for this configuration. */
	private void configureFindingsSchema(ProjectCreationProxy proxy) {
		// The schema entry is added on every configureProject call, independent of the language
		// selection used for quality indicators.
		proxy.addFindingsSchemaEntry("Comments", "Commented Out Code", commentedCodeFinding);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);

		ArrayList<ConfigurationItemBase> items = new ArrayList<>();
		// add the finding unless COBOL is the only selected language
		if (!(languages.contains(ELanguage.COBOL)) || languages.size() > 1) {
			items.add(commentedCodeFinding);
		}

		// The group is registered and attached even when items is empty, so "Bad practice" exists
		// in the template for every language selection.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Bad practice",
				items.toArray(new ConfigurationItemBase[items.size()]));
		template.registerAnalysisGroup(group);
		// The group is added to the indicator obtained from AnalysisContributor rather than one
		// created here.
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}
}

/*
 * Configures a C# formatting check that reports a YELLOW finding for files with too many
 * formatting violations, measured against an external settings file and a violation threshold. The
 * two public options are exposed by autoExpose and are offered in one analysis group only for
 * projects that include C#. configureProject turns the options into block parameters of a parallel
 * analyzer trigger and registers the finding under the Formatting schema group. It does nothing
 * when the finding is switched off. The nested validator rejects an empty or unreadable settings
 * file path.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.findings.CSFormattingAnalyzer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.IOptionValueValidator;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configures the analysis for formatting findings
 */
public class CSFormattingConfiguration extends AnalysisConfigurationBase {

	/**
	 * Used as the finding descriptor's display name. The schema key used in configureProject is a
	 * separate fixed string.
	 */
	private static final String FINDING_MESSAGE = "Ensure usage of code formatter";

	private final FindingDescriptor formattingViolationsFinding = new FindingDescriptor(FINDING_MESSAGE,
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.CS), EFindingEnablement.YELLOW,
			"The file exhibits multiple violations of StyleCop formatting rules. Ensure reformatting the source code prio to check-in.");

	/**
	 * Null until configured. Its value is passed unchanged as the settings-file.file block
	 * parameter, and StyleCopSettingsFileOptionValidator is attached to check it.
	 */
	@ConfigExposed(name = "StyleCop settings file", description = "Absolute path to the StyleCop settings file with the formatting, spacing and ordering rules to adhere to.", validator = StyleCopSettingsFileOptionValidator.class)
	public String styleCopSettingsFile = null;

	/**
	 * Defaults to 5. Going by its description, a file with 4 violations gets no finding at this
	 * default, and the value reaches the analyzer as the text of violations.threshold.
	 */
	@ConfigExposed(name = "Threshold for number of violations", description = "Threshold for number of formatting violations for which a finding will be created. If the violation count is below the threshold, no finding will be created")
	public int violationsThreshold = 5;

	public CSFormattingConfiguration() {
		autoExpose();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Projects without C# get no analysis group, so neither option is offered to them.
		if (!languages.contains(ELanguage.CS)) {
			return;
		}
		AnalysisGroupDescriptor analysisGroup = new AnalysisGroupDescriptor(
				"Ensure usage of C# code formatter", formattingViolationsFinding, getOptionForField("styleCopSettingsFile"),
				getOptionForField("violationsThreshold"));
		template.registerAnalysisGroup(analysisGroup);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// When the finding is OFF, the method returns before creating the trigger or the schema
		// entry.
		if (formattingViolationsFinding.getEnablement() == EFindingEnablement.OFF) {
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(CSFormattingAnalyzer.class,
				ETriggerConcurrency.PARALLEL);
		// Both options travel to the analyzer only as string block parameters. violationsThreshold
		// is converted with String.valueOf, for example 5 becomes the text 5.
		triggerBuilder.addBlockParameter("settings-file.file", styleCopSettingsFile);
		triggerBuilder.addBlockParameter("violations.threshold", String.valueOf(violationsThreshold));
		proxy.createTrigger(triggerBuilder);

		proxy.addFindingsSchemaEntry("Formatting", "EnsureUsageOfCodeFormatter", formattingViolationsFinding);
	}

	/** Validates that the StyleCop settings file is given and can be read. */
	public static class StyleCopSettingsFileOptionValidator implements IOptionValueValidator {

		@Override
		public void validate(String value) throws ProjectConfigurationException {
			// The empty check comes first, so no File is ever built from a missing path, and the
			// user gets a message that differs from the unreadable case.
			if (StringUtils.isEmpty(value)) {
				throw new ProjectConfigurationException("No StyleCop settings file provided");
			}
			File settingsFile = new File(value);
			// File.canRead returns false both for a path that does not exist and for one without
			// read permission. Both cases end here, with the path added to the message.
			if (!settingsFile.canRead()) {
				throw new ProjectConfigurationException("Cannot read StyleCop settings file: " + value);
			}
		}

	}

}

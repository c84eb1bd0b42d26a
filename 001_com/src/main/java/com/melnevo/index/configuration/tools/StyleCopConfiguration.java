/*
 * Configures StyleCop for C#. The constructor walks the rules known to StyleCopRuleManager and
 * registers one finding per rule. Rules that the bundled settings file marks as disabled are
 * switched off, and all others are YELLOW. The groups for naming, documentation and four
 * formatting-related rule kinds map to fixed indicators, and other groups fall back to the base
 * class. Each project gets a parallel StyleCopFindingsSynchronizer trigger, which carries the
 * custom settings path only when one is set; that path is also offered as a global option.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.StyleCopFindingsSynchronizer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.stylecop.StyleCopRuleManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StyleCopConfiguration extends ToolConfigurationBase {

	/**
	 * Shared by the four formatting-related StyleCop groups in determineQualityIndicator.
	 */
	private static final String FORMATTING_QUALITY_INDICATOR = "Formatting";
	public static final String FINDING_CATEGORY = "stylecop";

	/** Bundled StyleCop settings file from which the disabled rules are read. */
	private static final String STYLECOP_RULES_XML_FILE = "stylecop/default.stylecop";

	/**
	 * Absolute path to a custom StyleCop settings file which is used to configure which rules to execute. Leave this
	 * empty unless you know what you are doing.
	 */
	@ConfigExposed(name = "StyleCop settings file", description = "Absolute path to a custom style cop settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/**
	 * We know the available rules at compile time. Therefore we create all finding descriptors in the constructor.
	 */
	public StyleCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.STYLECOP, FINDING_CATEGORY, EAnalysisTool.STYLECOP.getName());

		try {
			// The disabled set is read once before the loop. Any read or parse failure is wrapped
			// in ProjectConfigurationException, so no partial configuration is returned.
			Set<String> disabledRuleNames = loadDisabledRuleNames();

			for (StyleCopRuleManager.RuleDescription rule : StyleCopRuleManager.getInstance().getRules()) {
				EFindingEnablement enablement = EFindingEnablement.YELLOW;
				// Matching uses the rule name, not its id, against the Name attribute in the
				// settings file.
				if (disabledRuleNames.contains(rule.getName())) {
					enablement = EFindingEnablement.OFF;
				}
				FindingDescriptor descriptor = new FindingDescriptor(rule.getPrettyName(), tool,
						EnumSet.of(ELanguage.CS),
						enablement, rule.getDescription());
				// For example, rule name X with id Y gives the findings group name "X (Y)".
				registerFinding(descriptor, getGroup(rule.getGroup()), rule.getName() + " (" + rule.getId() + ")");
			}
		} catch (SolmeRioException | SAXException | IOException e) {
			throw new ProjectConfigurationException(e);
		}
		// Reached only when all rules were registered without error.
		autoExpose();
	}

	/** Loads the names of the rules that are disabled in the bundled settings file. */
	private static Set<String> loadDisabledRuleNames() throws SAXException, IOException {
		// Only the bundled resource decides default enablement; the settingsFile field plays no
		// part here.
		InputSource settingsFileSource = new InputSource(
				Resource.of(StyleCopConfiguration.class, STYLECOP_RULES_XML_FILE).getAsStream());
		Document document = XMLUtils.parse(settingsFileSource);
		Set<String> disabledRuleNames = new HashSet<String>();
		// getElementsByTagName returns every Rule element at any depth. A name disabled more than
		// once simply collapses in the set.
		for (Element ruleElement : XMLUtils.elementNodes(document.getElementsByTagName("Rule"))) {
			if (isDisabledRule(ruleElement)) {
				disabledRuleNames.add(ruleElement.getAttribute("Name"));
			}
		}
		return disabledRuleNames;
	}

	/**
	 * A rule counts as disabled only if a RuleSettings child holds a BooleanProperty named Enabled
	 * whose text is not "true". If the settings or that property are missing, the rule stays
	 * enabled.
	 */
	private static boolean isDisabledRule(Element ruleElement) {
		Element settingsElement = XMLUtils.getNamedChild(ruleElement, "RuleSettings");
		if (settingsElement == null) {
			// Default is true
			return false;
		}
		for (Element booleanPropertyElement : XMLUtils.getNamedChildren(settingsElement, "BooleanProperty")) {
			if ("Enabled".equals(booleanPropertyElement.getAttribute("Name"))) {
				// The first matching property decides. parseBoolean treats any text other than
				// "true" as false, so an empty or misspelt value also disables the rule.
				return !Boolean.parseBoolean(booleanPropertyElement.getTextContent().toLowerCase());
			}
		}
		// Default is true
		return false;
	}

	/**
	 * We add our stylecop-findings-synchronizer to every project.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(StyleCopFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// A null or empty path adds no settings-file parameter to the trigger.
		if (!StringUtils.isEmpty(settingsFile)) {
			trigger.addBlockParameter("settings-file.file", settingsFile);
		}
		proxy.createTrigger(trigger);
		super.configureProject(proxy);
	}

	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// Exact group names decide, e.g. "Spacing Rules" goes to Formatting and any unlisted group
		// is passed to the base class.
		switch (groupName) {
		case "Naming Rules":
			return template.getOrCreateQualityIndicatorTemplate("Naming");
		case "Documentation Rules":
			return template.getOrCreateQualityIndicatorTemplate("Documentation");
		case "Readability Rules":
		case "Layout Rules":
		case "Spacing Rules":
		case "Ordering Rules":
			return template.getOrCreateQualityIndicatorTemplate(FORMATTING_QUALITY_INDICATOR);
		default:
			return super.determineQualityIndicator(template, groupName);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		super.registerQualityIndicators(template, languages, tools);
		// Adds the settingsFile field as a global option after the base indicators.
		template.registerGlobalOption(getOptionForField("settingsFile"));
	}

}

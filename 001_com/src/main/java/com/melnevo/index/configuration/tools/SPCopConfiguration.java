/*
 * Builds the SPCop configuration from a bundled JSON rule list. The constructor reads the
 * resource, deserializes it into Rule objects and registers one XML finding per rule under an
 * analysis group named after the rule's category. Enablement comes from a fixed rule blocklist, or
 * else from the traffic-light color of the rule's severity. Groups in a fixed set of categories
 * are kept out of quality indicators.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.parser.ESpCopSeverity;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Wraps {@link ToolConfigurationBase} for the SPCop tool configuration. This class uses a predefined JSON-File for info
 * on SPCop rules.
 */
public class SPCopConfiguration extends ToolConfigurationBase {

	/**
	 * Rule ids whose findings are still registered but switched off.
	 */
	private static final Set<String> DISABLED_RULES = ImmutableSet.of(
			"SPC042104", "SPC082101", "SPC150207",

			"SPC155501", "SPC155701", "SPC155702", "SPC155703", "SPC156101");

	/**
	 * Category names for which determineQualityIndicator returns null, so those groups get no
	 * quality indicator.
	 */
	private static final Set<String> DISABLED_CATEGORIES = ImmutableSet.of("Customization", "Sandboxed Compatibility",
			"SharePoint 2007 Compatibility", "SharePoint 2010 Compatibility");

	/** Resource containing the SPCop rule definitions. */
	private static final String SPCOP_RULES_JSON_FILE = "spcop/spcop-rules.json";

	/**
	 * We know the available rules at compile time. Therefore we create all finding descriptors in the constructor.
	 */
	public SPCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.SPCOP, "SPCop", "SPCop");

		String jsonRulesListString = Resource.of(SPCopConfiguration.class, SPCOP_RULES_JSON_FILE).getContent();
		try {
			// Fails with SolmeRioException if the JSON deserializes to null, which is wrapped below.
			Rule[] rules = JsonUtils.deserializeFromJsonWithNullCheck(jsonRulesListString, Rule[].class);
			for (Rule rule : rules) {
				FindingDescriptor descriptor = new FindingDescriptor(rule.message, tool, EnumSet.of(ELanguage.XML),
						getEnablement(rule), rule.description);

				// Joins type, id, severity and category, e.g. type X, id Y, severity S and
				// category C give "X (Y) [S, C]"; a null type or severity is printed as "null".
				String findingsGroupName = rule.type + " (" + rule.id + ") [" + rule.severity + ", " + rule.category
						+ "]";
				// The category doubles as the analysis group name, which determineQualityIndicator
				// later checks against DISABLED_CATEGORIES.
				registerFinding(descriptor, getGroup(rule.category), findingsGroupName);
			}
		} catch (ResourceException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		if (DISABLED_CATEGORIES.contains(groupName)) {
			return null;
		} else {
			return super.determineQualityIndicator(template, groupName);
		}
	}

	private static EFindingEnablement getEnablement(Rule rule) {
		String ruleID = rule.id;
		// The blocklist wins over severity, so a listed rule is OFF whatever its severity.
		if (DISABLED_RULES.contains(ruleID)) {
			return EFindingEnablement.OFF;
		} else {
			// The severity text is mapped through ESpCopSeverity to a color. Only RED and YELLOW
			// are accepted; any other color throws IllegalStateException, which the catch below
			// does not handle, so construction fails.
			ETrafficLightColor color = EnumUtils.valueOf(ESpCopSeverity.class, rule.severity).getColor();
			switch (color) {
			case RED:
				return EFindingEnablement.RED;
			case YELLOW:
				return EFindingEnablement.YELLOW;
			default:
				throw new IllegalStateException(
						"Unexpected color '" + color + "' for severity:" + rule.severity);
			}
		}
	}

}

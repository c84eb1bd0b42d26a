package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * This class collects the project notification rules with a constant threshold and those with a threshold from a
 * configuration. These rules are stored in the {@link ProjectNotificationRuleIndex}.
 */
@ExportToTypeScript
public class ProjectNotificationRules implements INotificationRules<ProjectNotificationRule>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String RULES_WITH_THRESHOLD_FROM_CONFIGURATION_PROPERTY = "rulesWithThresholdFromConfiguration";

	private static final String RULES_WITH_CONSTANT_THRESHOLD_PROPERTY = "rulesWithConstantThreshold";

	/** The list of notification rules with threshold from configuration. */
	@JsonProperty(RULES_WITH_THRESHOLD_FROM_CONFIGURATION_PROPERTY)
	private final List<ProjectNotificationRuleWithConfiguration> rulesWithThresholdFromConfiguration;

	/** The list of notification rules with constant threshold. */
	@JsonProperty(RULES_WITH_CONSTANT_THRESHOLD_PROPERTY)
	private final List<ProjectNotificationRule> rulesWithConstantThreshold;

	/** Constructor. */
	@JsonCreator
	public ProjectNotificationRules(
			@JsonProperty(RULES_WITH_CONSTANT_THRESHOLD_PROPERTY)
			Collection<ProjectNotificationRule> rulesWithoutConfiguration,
			@JsonProperty(RULES_WITH_THRESHOLD_FROM_CONFIGURATION_PROPERTY)
            Collection<ProjectNotificationRuleWithConfiguration> rulesWithConfiguration) {
		// Copies both inputs into new lists; a null collection throws here, so both JSON
		// properties must be present.
		this.rulesWithConstantThreshold = new ArrayList<>(rulesWithoutConfiguration);
		this.rulesWithThresholdFromConfiguration = new ArrayList<>(rulesWithConfiguration);
	}

	@Override
	public UnmodifiableList<ProjectNotificationRule> getRules() {
		// Configuration-based rules are listed before constant-threshold rules; callers that
		// iterate see them in this order.
		List<ProjectNotificationRule> rules = new ArrayList<>();
		rules.addAll(rulesWithThresholdFromConfiguration);
		rules.addAll(rulesWithConstantThreshold);
		// A fresh combined list is built on every call, so changes to the result never reach the
		// stored lists.
		return CollectionUtils.asUnmodifiable(rules);
	}

	/** Returns the notification rules with a constant threshold. */
	public UnmodifiableList<ProjectNotificationRule> getRulesWithConstantThreshold() {
		return CollectionUtils.asUnmodifiable(rulesWithConstantThreshold);
	}

	/** Returns the notification rules with a threshold from configuration. */
	public UnmodifiableList<ProjectNotificationRuleWithConfiguration> getRulesWithThresholdFromConfiguration() {
		return CollectionUtils.asUnmodifiable(rulesWithThresholdFromConfiguration);
	}

}

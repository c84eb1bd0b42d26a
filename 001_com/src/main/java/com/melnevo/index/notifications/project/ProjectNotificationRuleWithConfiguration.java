package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a notification rule based on a specific metric. This rule uses a threshold from the specified
 * threshold configuration and group, and matches if the metric value violates the threshold or a previous
 * violation was resolved.
 * This rule contains a list of recipient users and groups to which the notification will be sent to.
 */
@ExportToTypeScript
public class ProjectNotificationRuleWithConfiguration extends ProjectNotificationRule {

	private static final long serialVersionUID = 1L;

	private static final String THRESHOLD_CONFIGURATION_NAME_PROPERTY = "thresholdConfigurationName";

	private static final String GROUP_NAME_PROPERTY = "groupName";

	/** The name of the threshold configuration */
	@JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY)
	private final String thresholdConfigurationName;

	/** The name of the threshold configuration group. */
	@JsonProperty(GROUP_NAME_PROPERTY)
	private final String groupName;

	/** Constructor. */
	@JsonCreator
	protected ProjectNotificationRuleWithConfiguration(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(PROJECT_NAMES_PROPERTY) Set<String> projectNames,
			@JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY) String thresholdConfigurationName,
			@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
			@JsonProperty(METRIC_DISPLAY_NAME_PROPERTY) String metricDisplayName,
			@JsonProperty(TYPE_PROPERTY) ENotificationThresholdType type,
			@JsonProperty(THRESHOLD_VALUE_PROPERTY) Double thresholdValue,
			@JsonProperty(RECIPIENT_USERS_PROPERTY) List<String> recipientUsers,
			@JsonProperty(RECIPIENT_GROUPS_PROPERTY) List<String> recipientGroups,
			@JsonProperty(CURRENT_USER_PROPERTY) User currentUser) {
		super(ruleName, projectNames, metricDisplayName, thresholdValue, type, recipientUsers, recipientGroups,
				currentUser);
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.groupName = groupName;
	}

	/**
	 * Checks the metric value against the threshold from the configuration of this rule.
	 *
	 * @throws StorageException
	 *             if there's problem while working with the data storage.
	 * @throws InvalidNotificationRuleException
	 *             if the configuration, group or metric of the rule can't be found or the configuration is invalid.
	 */
	@Override
	protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		// Throws before the try block if the configuration is missing, so that case is not wrapped
		// as an invalid configuration.
		MetricThresholdConfiguration configuration = retrieveMetricThresholdConfiguration(notificationContext);
		try {
			// The threshold is looked up by group and metric display name; a group without this
			// metric makes the rule invalid instead of silently not matching.
			MetricThreshold threshold = configuration.findThreshold(groupName, getMetricDisplayName())
					.orElseThrow(() -> new InvalidNotificationRuleException(this, "The configuration group '"
							+ groupName + "' does not contain the metric '" + getMetricDisplayName() + "'."));
			// The checker uses the configured metric name and sub path rather than the display
			// name the rule was set up with.
			String metricName = threshold.getMetricName();
			String subPath = threshold.getSubPath();
			NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(metricName,
					StringUtils.emptyIfNull(subPath), notificationContext, threshold.getEvaluationOptions(),
					currentUser);
			// The assessment specification has to be set before evaluation so the time-dependent
			// check can compare against it.
			checker.setAssessmentSpecification(threshold.getAssessmentSpecification());
			return checker.doesViolateTimeDependentThreshold(configuration.getName(), threshold.getDisplayName(),
					groupName, getType());
		} catch (MetricThresholdConfigurationException e) {
			// Configuration errors are turned into rule errors so callers treat them like any
			// other invalid rule.
			throw new InvalidNotificationRuleException(this, "Rule contains invalid threshold configuration.", e);
		}
	}

	/** Returns the {@link MetricThresholdConfiguration} with the configured name. */
	private MetricThresholdConfiguration retrieveMetricThresholdConfiguration(
			NotificationContext notificationContext) throws StorageException, InvalidNotificationRuleException {
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = openMetricThresholdConfigurationIndex(
				notificationContext);
		// Also loads the base configuration, so thresholds inherited from it are found by
		// findThreshold.
		MetricThresholdConfiguration configuration = metricThresholdConfigurationIndex
				.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		if (configuration == null) {
			throw new InvalidNotificationRuleException(this,
					"Threshold configuration '" + thresholdConfigurationName + "' could not be found.");
		}
		return configuration;
	}

	/** Opens the metric threshold configuration index. */
	protected MetricThresholdConfigurationIndex openMetricThresholdConfigurationIndex(
			NotificationContext notificationContext) throws StorageException {
		return notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
	}

	@Override
	public void checkValidity() throws InvalidNotificationRuleException {
		// The base checks run first; with a configuration the VALUE check still requires a
		// threshold value.
		super.checkValidity();

		if (thresholdConfigurationName == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide the name of the threshold configuration.");
		}

		if (groupName == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide the name of the threshold configuration group.");
		}
	}
}

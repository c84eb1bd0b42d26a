package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents a notification rule based on a specific metric. This rule uses a constant threshold value and matches,
 * if the metric value of a matching project violates this threshold.
 * This rule contains a list of recipient users and groups to which the notification will be sent to.
 */
@ExportToTypeScript
public class ProjectNotificationRule implements INotificationRule, Serializable {

	/**
	 * Instances are stored through Java serialization in the rule index; changing fields without
	 * care breaks reading stored rules.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These property names are the JSON keys shared with the subclass constructor; renaming one
	 * changes the stored and exchanged format.
	 */
	protected static final String RULE_NAME_PROPERTY = "ruleName";

	protected static final String PROJECT_NAMES_PROPERTY = "projectNames";

	protected static final String METRIC_DISPLAY_NAME_PROPERTY = "metricDisplayName";

	protected static final String THRESHOLD_VALUE_PROPERTY = "thresholdValue";

	protected static final String TYPE_PROPERTY = "type";

	protected static final String RECIPIENT_USERS_PROPERTY = "recipientUsers";

	protected static final String RECIPIENT_GROUPS_PROPERTY = "recipientGroups";

	protected static final String CURRENT_USER_PROPERTY = "currentUser";

	/** The name of the rule. */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	/** The list of project names the rule matches or empty if it matches all projects. */
	@JsonProperty(PROJECT_NAMES_PROPERTY)
	private final Set<String> projectNames;

	/** The display name of the metric on which the rule matches. */
	@JsonProperty(METRIC_DISPLAY_NAME_PROPERTY)
	private final String metricDisplayName;

	/** The threshold value. */
	@JsonProperty(THRESHOLD_VALUE_PROPERTY)
	private final Double thresholdValue;

	/** The threshold type. */
	@JsonProperty(TYPE_PROPERTY)
	private final ENotificationThresholdType type;

	/** The list of recipient users. */
	@JsonProperty(RECIPIENT_USERS_PROPERTY)
	private final List<String> recipientUsers;

	/** The list of recipient groups. */
	@JsonProperty(RECIPIENT_GROUPS_PROPERTY)
	private final List<String> recipientGroups;

	/** The user passed to the threshold violation checker. */
	@JsonProperty(CURRENT_USER_PROPERTY)
	protected final User currentUser;

	/** Constructor. */
	@JsonCreator
	protected ProjectNotificationRule(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(PROJECT_NAMES_PROPERTY) Set<String> projectNames,
			@JsonProperty(METRIC_DISPLAY_NAME_PROPERTY) String metricDisplayName,
			@JsonProperty(THRESHOLD_VALUE_PROPERTY) Double thresholdValue,
			@JsonProperty(TYPE_PROPERTY) ENotificationThresholdType type,
			@JsonProperty(RECIPIENT_USERS_PROPERTY) List<String> recipientUsers,
			@JsonProperty(RECIPIENT_GROUPS_PROPERTY) List<String> recipientGroups,
			@JsonProperty(CURRENT_USER_PROPERTY) User currentUser) {
		// Collections are kept as given, not copied; callers must not rely on later changes being
		// isolated.
		this.ruleName = ruleName;
		this.projectNames = projectNames;
		this.metricDisplayName = metricDisplayName;
		this.thresholdValue = thresholdValue;
		this.type = type;
		this.recipientUsers = recipientUsers;
		this.recipientGroups = recipientGroups;
		this.currentUser = currentUser;
	}

	/**
	 * Matches against this rule. First, it checks if the rule matches the project of the notification context. If so,
	 * it checks if the metric violates the threshold in the context.
	 */
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		// A project mismatch short-circuits to a no-match result, so no metric or storage access
		// happens for foreign projects.
		if (!matchesProject(notificationContext)) {
			return NotificationThresholdViolationInfo.createNoMatchInfo();
		}
		return doesViolateThreshold(notificationContext);
	}

	/** Checks the metric value against the constant threshold of this rule. */
	protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
		// Constant thresholds use the display name directly as the metric name, an empty sub path
		// and no evaluation options.
		NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(
				getMetricDisplayName(), "", notificationContext, new HashSet<>(), currentUser);
		return checker.doesViolateConstantThreshold(thresholdValue, type);
	}

	/** Creates the {@link NotificationThresholdViolationChecker}. */
	protected NotificationThresholdViolationChecker createNotificationThresholdViolationChecker(String metricName,
			String subPath, NotificationContext notificationContext,
			Set<EThresholdEvaluationOption> evaluationOptions, User currentUser)
					throws StorageException, MetricThresholdConfigurationException {
		// Kept as a separate method so subclasses and tests can substitute the checker.
		return new NotificationThresholdViolationChecker(metricName, subPath, notificationContext, evaluationOptions,
				currentUser);
	}

	/**
	 * Checks if the project ID or alias matches one of the rule's projects. Returns true if the rule does not
	 * specify any project.
	 */
	protected boolean matchesProject(NotificationContext notificationContext) {
		// An empty project set matches every project; a match on either the project ID or its
		// alias is enough. A null set throws here.
		return getProjectNames().isEmpty() || getProjectNames().contains(notificationContext.getProjectId())
				|| getProjectNames().contains(notificationContext.getProjectAlias());
	}

	/** Checks that the rule is complete. */
	public void checkValidity() throws InvalidNotificationRuleException {
		if (getMetricDisplayName() == null) {
			throw new InvalidNotificationRuleException(this, "The metric name must not be empty.");
		}

		// A missing threshold value is an error only for the VALUE type; other types may leave it
		// null.
		if (getType() == ENotificationThresholdType.VALUE && getThresholdValue() == null) {
			throw new InvalidNotificationRuleException(this,
					"The rule must provide a threshold value or an assessment color.");
		}

		// Empty recipient lists are allowed; only null lists are rejected.
		if (getRecipientGroups() == null || getRecipientUsers() == null) {
			throw new InvalidNotificationRuleException(this, "The recipients lists must at least be initialized.");
		}
	}

	/** Returns the unmodifiable set of project names. */
	public UnmodifiableSet<String> getProjectNames() {
		// Wraps the stored set in a read-only view on each call.
		return CollectionUtils.asUnmodifiable(projectNames);
	}

	/** Returns the metric display name. */
	public String getMetricDisplayName() {
		return metricDisplayName;
	}

	/** Returns the threshold value. */
	public Double getThresholdValue() {
		return thresholdValue;
	}

	/** Returns the list of recipient users. */
	public List<String> getRecipientUsers() {
		return recipientUsers;
	}

	/** Returns the list of recipient group names. */
	public List<String> getRecipientGroups() {
		return recipientGroups;
	}

	/** Returns the notification threshold type. */
	public ENotificationThresholdType getType() {
		return type;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}

}

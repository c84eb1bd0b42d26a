/*
 * Describes one metric threshold rule and checks it against the project's metric data for a
 * commit. matches looks up the metric schema at the rule's path, finds the metric's value
 * position, and dispatches on the value type. Numeric metrics are compared against a single
 * threshold parsed from thresholdValue. Assessment metrics are compared against a red and a yellow
 * threshold taken from a comma-separated thresholdValue, with red checked first. Both paths hand
 * the comparison to NotificationThresholdViolationChecker and return its violation info, while
 * malformed rules surface as InvalidNotificationRuleException instead of a non-matching result.
 */
package com.melnevo.index.notifications.metrics;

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

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Notification rule to notify user about metric values reaching thresholds. */
@ExportToTypeScript
public class MetricNotificationRule implements INotificationRule, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The same constants name the field annotations and the creator parameters, so the JSON keys
	 * for reading and writing stay in step.
	 */
	private static final String RULE_NAME_PROPERTY = "ruleName";
	private static final String PROJECT_NAME_PROPERTY = "projectName";
	private static final String METRIC_NAME_PROPERTY = "metricName";
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String THRESHOLD_VALUE_PROPERTY = "thresholdValue";
	private static final String CURRENT_USER_PROPERTY = "currentUser";

	/** The rule's name. Used to reference this rule in the notification emails. */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	/**
	 * Name of the project for which this notification applies.
	 */
	@JsonProperty(PROJECT_NAME_PROPERTY)
	private final String projectName;

	/** Name of the metric */
	@JsonProperty(METRIC_NAME_PROPERTY)
	private final String metricName;

	/**
	 * Value of the threshold that should be reached in order to consider the
	 * rule as matching.
	 */
	@JsonProperty(THRESHOLD_VALUE_PROPERTY)
	private final String thresholdValue;

	/** Path to the metric as normalized path */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	@Nullable
	private final String uniformPath;

	/** The user who this rule should be matched against. */
	@JsonProperty(CURRENT_USER_PROPERTY)
	private final User currentUser;

	/** Constructor. */
	@JsonCreator
	protected MetricNotificationRule(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(PROJECT_NAME_PROPERTY) String projectName,
			@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
			@JsonProperty(THRESHOLD_VALUE_PROPERTY) String thresholdValue,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(CURRENT_USER_PROPERTY) User currentUser) {

		// Nothing is validated here. A malformed threshold or unknown metric only shows up when
		// matches is called.
		this.ruleName = ruleName;
		this.projectName = projectName;
		this.metricName = metricName;
		this.thresholdValue = thresholdValue;
		this.uniformPath = uniformPath;
		this.currentUser = currentUser;
	}

	/** Returns the threshold violation info of this rule for the given context. */
	public NotificationThresholdViolationInfo matches(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		// The schema comes from the project storage system, so the rule is always evaluated
		// against the current project's data at its path.
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
				notificationContext.getProjectStorageSystem());
		int entryValuePosition = schema.getValuePosition(metricName);

		// A negative position means the schema at this path has no metric of that name.
		if (entryValuePosition < 0) {
			throw new InvalidNotificationRuleException(this,
					"Could not find the metric '" + metricName + "' on the path '" + uniformPath + "'.");
		}

		MetricDirectorySchemaEntry schemaEntry = schema.getEntry(entryValuePosition);
		EMetricValueType valueType = schemaEntry.getValueType();

		// Thresholds are parsed inside the matchers, so a non-numeric part surfaces here as
		// NumberFormatException and is rethrown as a rule error.
		try {
			if (valueType == EMetricValueType.ASSESSMENT) {
				return matchesAssessment(notificationContext);
			} else if (valueType == EMetricValueType.NUMERIC) {
				return matchesNumeric(notificationContext);
			}
		} catch (NumberFormatException e) {
			throw new InvalidNotificationRuleException(this,
					"Threshold value '" + thresholdValue + "' is not a valid number.");
		}
		// Reached for every value type other than assessment and numeric.
		throw new InvalidNotificationRuleException(this,
				"Rule contains unsupported value type: '" + valueType + "'.");
	}

	/** Matches rules for numeric metrics */
	private NotificationThresholdViolationInfo matchesNumeric(NotificationContext notificationContext)
			throws StorageException {
		NotificationThresholdViolationChecker valueChecker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>(), currentUser);

		// Numeric rules use the single parsed threshold with type VALUE. For example, " 42 "
		// becomes 42.0 after trimming.
		return valueChecker.doesViolateConstantThreshold(getThresholdAsDouble(), ENotificationThresholdType.VALUE);
	}

	/** Matches rules for assessment metrics */
	private NotificationThresholdViolationInfo matchesAssessment(NotificationContext notificationContext)
			throws StorageException, InvalidNotificationRuleException {
		NotificationThresholdViolationChecker checker = new NotificationThresholdViolationChecker(metricName,
				uniformPath, notificationContext, new HashSet<>(), currentUser);

		// Red is checked first and returned if violated, so a value past both thresholds is
		// reported as red. Otherwise the yellow result is returned whether or not it is violated.
		NotificationThresholdViolationInfo redInfo = checker.doesViolateConstantThreshold(extractRedThreshold(),
				ENotificationThresholdType.RED);
		if (redInfo.isViolated()) {
			return redInfo;
		}

		return checker.doesViolateConstantThreshold(extractYellowThreshold(), ENotificationThresholdType.YELLOW);
	}

	private Double getThresholdAsDouble() {
		// Trimming lets surrounding spaces through. A comma-separated value such as "10,5" fails
		// here with NumberFormatException, which matches reports as an invalid threshold.
		return Double.parseDouble(thresholdValue.trim());
	}

	private Double extractRedThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.RED);
	}

	private Double extractYellowThreshold() throws InvalidNotificationRuleException {
		return extractThresholdValue(ENotificationThresholdType.YELLOW);
	}

	/** Extracts threshold for the given color. */
	private double extractThresholdValue(ENotificationThresholdType thresholdType)
			throws InvalidNotificationRuleException {
		// Index 0 is read as red and index 1 as yellow, so "10, 5" gives red 10.0 and yellow 5.0.
		// Parts after the second are ignored. A single value such as "10" has length 1 and is
		// rejected.
		String[] splitThreshold = thresholdValue.split(",");
		if (splitThreshold.length < 2) {
			throw new InvalidNotificationRuleException(this,
					"Threshold value '" + thresholdValue
							+ "' does not have the desired format: (<yellow threshold>, <red threshold>)");
		}

		switch (thresholdType) {
		case RED:
			return Double.parseDouble(splitThreshold[0].trim());
		case YELLOW:
			return Double.parseDouble(splitThreshold[1].trim());
		// VALUE has no slot in the comma-separated format, so it is rejected along with any other
		// type.
		case VALUE:
		default:
			throw new InvalidNotificationRuleException(this,
					"Threshold type '" + thresholdType + "' is not supported.");
		}
	}

	/**
	 * May return null, since the uniform path is nullable.
	 */
	public String getPath() {
		return uniformPath;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getMetricName() {
		return metricName;
	}

	/**
	 * Returned exactly as stored, untrimmed and unparsed.
	 */
	public String getThresholdValue() {
		return thresholdValue;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}

}

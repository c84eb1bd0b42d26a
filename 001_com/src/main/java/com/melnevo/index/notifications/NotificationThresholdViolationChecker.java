package com.melnevo.index.notifications;

import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.configuration.instance.EAssessmentSpecification;
import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * A class that can check if thresholds change their violation state at a commit.
 * 
 */
public class NotificationThresholdViolationChecker {

	/** The name of the metric which should be checked. */
	private final String metricName;

	/** The sub path which should be evaluated. */
	private final String subPath;

	/** The context for this check. */
	private final NotificationContext notificationContext;

	/** The context for the metric evaluation. */
	private final IMetricEvaluationContext metricEvaluationContext;

	/**
	 * The assessment specification which determines which threshold change to
	 * consider a violation. This is by default
	 * {@link EAssessmentSpecification#DEFAULT}.
	 */
	private EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/** Access history of the commit that triggered this rule */
	protected HistoryAccessOption currentHistoryAccessOption;

	/**
	 * Access history of the previous value. This is the commit before the one
	 * that triggered this rule or the same commit if there is none.
	 */
	protected HistoryAccessOption previousValueHistoryAccessOption;

	/** Evaluation options. */
	private Set<EThresholdEvaluationOption> evaluationOptions;

	/** Constructor */
	public NotificationThresholdViolationChecker(String metricName, String subPath,
			NotificationContext notificationContext, Set<EThresholdEvaluationOption> evaluationOptions,
			User currentUser) throws StorageException {
		// Field order matters: the metric evaluation context must exist before the history options
		// are set on it.
		this.metricName = metricName;
		this.subPath = subPath;
		this.notificationContext = notificationContext;
		this.evaluationOptions = evaluationOptions;
		this.metricEvaluationContext = createMetricEvaluationContext(notificationContext, "", currentUser);

		// Fills both access options before they are passed to the evaluation context below.
		this.prepareHistoryAccessOptions();

		metricEvaluationContext.setCurrentHistoryAccessOption(currentHistoryAccessOption);
		metricEvaluationContext.setBaselineHistoryAccessOption(previousValueHistoryAccessOption);

		// Assigned last; metricSchemaSource is only read by the check methods, not during
		// construction.
		this.metricSchemaSource = EMetricSchemaSource.determineFromSubPath(subPath);
	}

	/** Create the history access options for the given job. */
	protected void prepareHistoryAccessOptions() throws StorageException {
		CommitDescriptor scheduledCommit = notificationContext.getCommit();
		currentHistoryAccessOption = retrieveHistoryAccessOption(scheduledCommit);
		CommitDescriptorIndex commitDescriptorIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(scheduledCommit);
		// For a root commit, or one unknown to the commit index, the previous value is read at the
		// same commit, so both sides agree and the result can only be NO_MATCH.
		if (parentedCommit == null || parentedCommit.getFirstParentCommit() == null) {
			// same history access as scheduled
			previousValueHistoryAccessOption = retrieveHistoryAccessOption(scheduledCommit);
		} else {
			// Only the first parent is used, so for merge commits the comparison is against the
			// first-parent line.
			CommitDescriptor parentCommit = parentedCommit.getFirstParentCommit();
			previousValueHistoryAccessOption = retrieveHistoryAccessOption(parentCommit);
		}
	}

	/** Retrieves the history access option for the given commit. */
	private static HistoryAccessOption retrieveHistoryAccessOption(CommitDescriptor commit) {
		// Reads the branch at the commit's timestamp rather than by commit identity.
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Returns the assessment specification. */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** Sets the assessment specification. */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/** Creates the {@link MetricEvaluationContext} used by this checker. */
	protected IMetricEvaluationContext createMetricEvaluationContext(NotificationContext notificationContext,
			String uniformPath, User currentUser) throws StorageException {
		return new MetricEvaluationContext(notificationContext, uniformPath, currentUser);
	}

	/**
	 * Returns the change of the violation state of the given constant threshold
	 * between the previous and the current commit.
	 */
	public NotificationThresholdViolationInfo doesViolateConstantThreshold(Double thresholdValue,
			ENotificationThresholdType thresholdType) throws StorageException {
		// Previous is evaluated first only for symmetry; both reads use the same threshold value.
		ThresholdViolationInfo previousInfo = doesMetricAtTimeViolateThreshold(previousValueHistoryAccessOption,
				thresholdValue, thresholdType);
		ThresholdViolationInfo currentInfo = doesMetricAtTimeViolateThreshold(currentHistoryAccessOption, thresholdValue,
				thresholdType);
		return createNotificationThresholdViolationInfo(previousInfo, currentInfo);
	}

	/**
	 * Returns the change of the violation state of the configured threshold
	 * between the previous and the current commit.
	 */
	public NotificationThresholdViolationInfo doesViolateTimeDependentThreshold(String configurationName,
			String thresholdDisplayName, String thresholdGroupName, ENotificationThresholdType thresholdType)
			throws MetricThresholdConfigurationException, StorageException {
		// The threshold is evaluated separately at each time, so a configuration change between
		// the commits can itself flip the result.
		ThresholdViolationInfo previousInfo = doesViolateThresholdAtTime(configurationName,
				previousValueHistoryAccessOption, thresholdDisplayName, thresholdGroupName, thresholdType);
		ThresholdViolationInfo currentInfo = doesViolateThresholdAtTime(configurationName, currentHistoryAccessOption,
				thresholdDisplayName, thresholdGroupName, thresholdType);
		return createNotificationThresholdViolationInfo(previousInfo, currentInfo);
	}

	/** Creates the {@link NotificationThresholdViolationInfo} from the given two results. */
	private static NotificationThresholdViolationInfo createNotificationThresholdViolationInfo(
			ThresholdViolationInfo previousInfo, ThresholdViolationInfo currentInfo) {
		ENotificationThresholdViolationResult result = ENotificationThresholdViolationResult
				.determineResult(previousInfo.getResult(), currentInfo.getResult());
		return new NotificationThresholdViolationInfo(result, previousInfo.getValue(), previousInfo.getThreshold(),
				currentInfo.getValue(), currentInfo.getThreshold());
	}

	/** Evaluates and returns the {@link ThresholdViolationInfo} and its details. */
	private ThresholdViolationInfo doesViolateThresholdAtTime(String configurationName,
			HistoryAccessOption historyAccessOption, String thresholdDisplayName, String thresholdGroupName,
			ENotificationThresholdType thresholdType)
			throws MetricThresholdConfigurationException, StorageException {
		// The configuration interval is chosen by the commit timestamp, not by the current time.
		Double evaluatedThreshold = getEvaluatedThresholdValue(new Date(historyAccessOption.getTimestamp()),
				configurationName, thresholdDisplayName, thresholdGroupName, thresholdType);
		return doesMetricAtTimeViolateThreshold(historyAccessOption, evaluatedThreshold, thresholdType);
	}

	/** Evaluates and returns the {@link ThresholdViolationInfo} and its details. */
	private ThresholdViolationInfo doesMetricAtTimeViolateThreshold(HistoryAccessOption historyAccessOption,
			Double thresholdValue, ENotificationThresholdType thresholdType) throws StorageException {
		Optional<Object> metricValue = getMetricEvaluationContext().getMetricValue(metricName,
				getMetricEvaluationContext().getThresholdPath(subPath), metricSchemaSource, historyAccessOption);
		// A missing metric or threshold is logged and treated as no violation, so a value
		// appearing or disappearing never reports a resolved or added violation by itself.
		if (!metricValue.isPresent()) {
			logMissingMetricValueAtTime(historyAccessOption);
			return ThresholdViolationInfo.createNoViolationInfo();
		}
		if (thresholdValue == null) {
			logMissingThresholdValueAtTime(historyAccessOption);
			return ThresholdViolationInfo.createNoViolationInfo();
		}

		return createThresholdViolationInfo(metricValue.get(), thresholdValue, thresholdType);
	}

	/**
	 * Log to the current job that the threshold could not be evaluated at that
	 * time.
	 */
	protected void logMissingThresholdValueAtTime(HistoryAccessOption historyAccessOption) {
		logMissingValueAtTime(historyAccessOption, "threshold value");
	}

	/**
	 * Log to the current job that the metric could not be evaluated at that
	 * time.
	 */
	protected void logMissingMetricValueAtTime(HistoryAccessOption historyAccessOption) {
		logMissingValueAtTime(historyAccessOption, "metric value");
	}

	/**
	 * Log to the current job that the given value could not be found at that
	 * time.
	 */
	private void logMissingValueAtTime(HistoryAccessOption historyAccessOption, String valueText) {
		notificationContext.getLogger()
				.warn("Could not find " + valueText + " for metric '" + metricName + "' at timestamp '"
						+ historyAccessOption.getTimestamp() + "' on branch '"
						+ historyAccessOption.getBranchName() + "'.");
	}

	/**
	 * Creates the {@link ThresholdViolationInfo} for the given metric value and
	 * threshold.
	 */
	private ThresholdViolationInfo createThresholdViolationInfo(Object rawValue, Double thresholdValue,
			ENotificationThresholdType thresholdType) throws StorageException {
		MetricDirectorySchemaEntry metricDirectorySchemaEntry = getMetricEvaluationContext()
				.getMetricDirectorySchemaEntry(metricName, metricSchemaSource)
				.orElseThrow(() -> new StorageException("Metric directory schema entry not available"));

		// Selects which rating value is compared; VALUE yields UNKNOWN here.
		ETrafficLightColor color = thresholdType.getColor();

		IMetricValue<?> metricValue = MetricValueBase.createWithRawValue(metricDirectorySchemaEntry, rawValue);
		Optional<Double> value = metricValue.getValueAsDoubleForRating(color);
		MetricThreshold threshold = new MetricThreshold(metricName);
		threshold.setAssessmentSpecification(assessmentSpecification);
		threshold.setEvaluationOptions(evaluationOptions);
		threshold.setMetricSchemaSource(metricSchemaSource);
		// The threshold value is placed in the yellow slot with no red one, so a rating of YELLOW
		// or RED both count as a violation below.
		EvaluatedMetricThreshold evaluatedMetricThreshold = new EvaluatedMetricThreshold(threshold, DateUtils.getNow(),
				null, thresholdValue);
		@SuppressWarnings("unchecked")
		IMetricComputation<?> metricComputation = MetricComputationBase
				.createInstance((IMetricValue<? extends Serializable>) metricValue);
		ETrafficLightColor metricRating = metricComputation.computeMetricRating(evaluatedMetricThreshold,
				metricValue.getRawValue());

		// Set all properties of the threshold violation info
		ThresholdViolationInfo info = new ThresholdViolationInfo(EThresholdViolationResult.NO_VIOLATION,
				value.orElse(null), thresholdValue);
		info.setViolated(CommonUtils.isOneOf(metricRating, ETrafficLightColor.YELLOW, ETrafficLightColor.RED));
		return info;
	}

	/** Returns the evaluated threshold value with the default evaluation logic. */
	private Double getEvaluatedThresholdValue(Date date, String thresholdConfigurationName, String thresholdDisplayName,
			String thresholdGroupName, ENotificationThresholdType thresholdType)
			throws MetricThresholdConfigurationException, StorageException {
		MetricThresholdConfigurationInterval thresholdConfigurationInterval = getConfigurationInterval(
				thresholdConfigurationName, date);
		Optional<EvaluatedMetricThreshold> evaluatedThreshold = thresholdConfigurationInterval
				.evaluateThresholdWithDefaultLogic(thresholdDisplayName, thresholdGroupName, date);
		// A threshold missing from the configuration throws, unlike a missing threshold value at a
		// time, which only logs.
		if (!evaluatedThreshold.isPresent()) {
			throw new MetricThresholdConfigurationException("Threshold is not present! Metric name: " + metricName
					+ ", configuration: " + thresholdConfigurationName);
		}
		// VALUE and any other type reach the default branch and fail the assertion, so callers
		// pass VALUE only to the constant-threshold check.
		switch (thresholdType) {
		case YELLOW:
			return evaluatedThreshold.get().getThresholdYellow();
		case RED:
			return evaluatedThreshold.get().getThresholdRed();
		default:
			CCSMAssert.fail("The threshold type '" + thresholdType + "' is none of the expected.");
			return null;
		}
	}

	/** Returns the corresponding interval in the configuration history at the given date. */
	protected MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
			Date date) throws StorageException {
		return ProjectThresholdConfigurationUtils.getConfigurationInterval(thresholdConfigurationName, date,
				notificationContext);
	}

	/** Returns the context for evaluating the metric. */
	protected IMetricEvaluationContext getMetricEvaluationContext() {
		return metricEvaluationContext;
	}

	/** The metric schema source, determined from the sub path. */
	private final EMetricSchemaSource metricSchemaSource;
}

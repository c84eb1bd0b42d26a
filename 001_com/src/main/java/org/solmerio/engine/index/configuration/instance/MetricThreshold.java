package org.solmerio.engine.index.configuration.instance;

import java.util.EnumSet;
import java.util.Set;

/** The thresholds of a metric as configured in a {@link MetricThresholdGroup}. */
public class MetricThreshold extends MetricThresholdBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MetricThreshold(String metricName) {
		super(metricName);
	}

	/** @see #customName */
	public void setCustomName(String customName) {
		// Blank names are kept here; adjustAndValidateData turns them into null, and
		// getDisplayName ignores empty ones.
		this.customName = customName;
	}

	/** Sets both thresholds; {@code null} for a threshold that is not set. */
	public void setThresholds(Double thresholdYellow, Double thresholdRed) {
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/** @see #subPath */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	/** @see #assessmentSpecification */
	public void setAssessmentSpecification(EAssessmentSpecification assessmentSpecification) {
		this.assessmentSpecification = assessmentSpecification;
	}

	/** @see #metricSchemaSource */
	public void setMetricSchemaSource(EMetricSchemaSource metricSchemaSource) {
		this.metricSchemaSource = metricSchemaSource;
	}

	/** @see #evaluationOptions */
	public void setEvaluationOptions(Set<EThresholdEvaluationOption> evaluationOptions) {
		// Copied into a fresh set, so the caller's set stays detached; a null argument throws and
		// an empty set clears all options.
		this.evaluationOptions = EnumSet.noneOf(EThresholdEvaluationOption.class);
		this.evaluationOptions.addAll(evaluationOptions);
	}
}

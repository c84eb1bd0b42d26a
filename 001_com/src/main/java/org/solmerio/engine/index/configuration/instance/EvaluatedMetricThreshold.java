package org.solmerio.engine.index.configuration.instance;

import java.util.Date;
import java.util.EnumSet;

/** The thresholds of a metric that apply at a date, e.g. interpolated between two configurations. */
public class EvaluatedMetricThreshold extends MetricThresholdBase {

	private static final long serialVersionUID = 1L;

	/** The date the thresholds apply at. */
	private final Date evaluationDate;

	/** Constructor taking metric and settings from the given threshold and the given threshold values. */
	public EvaluatedMetricThreshold(MetricThresholdBase threshold, Date evaluationDate, Double thresholdYellow,
			Double thresholdRed) {
		super(threshold.getMetricName());
		// Copies the raw custom name, not the display name, so an unset name stays unset.
		this.customName = threshold.customName;
		this.subPath = threshold.getSubPath();
		this.assessmentSpecification = threshold.getAssessmentSpecification();
		this.metricSchemaSource = threshold.getMetricSchemaSource();
		// A new set, so later changes to the source threshold's options do not reach this one.
		this.evaluationOptions = EnumSet.noneOf(EThresholdEvaluationOption.class);
		this.evaluationOptions.addAll(threshold.getEvaluationOptions());
		this.evaluationDate = evaluationDate;
		// The given values replace those of the source threshold, whose own thresholds are not
		// used.
		this.thresholdYellow = thresholdYellow;
		this.thresholdRed = thresholdRed;
	}

	/** @see #evaluationDate */
	public Date getEvaluationDate() {
		return evaluationDate;
	}
}

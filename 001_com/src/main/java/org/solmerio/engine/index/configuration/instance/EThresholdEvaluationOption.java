package org.solmerio.engine.index.configuration.instance;

/** Options for how a metric value is rated against a threshold. */
public enum EThresholdEvaluationOption {

	/** An assessment metric is rated red if any of its values violates a threshold. */
	ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED;
}

package org.solmerio.engine.index.configuration.instance;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Base class of thresholds of a metric: a yellow and a red value, both optional. */
public abstract class MetricThresholdBase extends NamedConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** The name shown for the threshold; the metric name if {@code null}. */
	protected String customName;

	/** The yellow threshold; {@code null} if not set. */
	protected Double thresholdYellow;

	/** The red threshold; {@code null} if not set. */
	protected Double thresholdRed;

	/** The uniform path (prefix) the threshold applies to; {@code null} for all paths. */
	protected String subPath;

	/** How values are compared with the thresholds. */
	protected EAssessmentSpecification assessmentSpecification = EAssessmentSpecification.DEFAULT;

	/** The schema the metric is taken from. */
	protected EMetricSchemaSource metricSchemaSource = EMetricSchemaSource.CODE_METRICS;

	/** Options for the rating. */
	protected Set<EThresholdEvaluationOption> evaluationOptions = EnumSet.noneOf(EThresholdEvaluationOption.class);

	/** Constructor. */
	protected MetricThresholdBase(String metricName) {
		super(metricName);
	}

	/** Returns the name of the metric. */
	public String getMetricName() {
		// The metric name doubles as the object's name; within a group, thresholds are told apart
		// by display name, not by this.
		return getName();
	}

	/** Returns the name shown for the threshold. */
	public String getDisplayName() {
		// An empty custom name falls back to the metric name; a blank one of spaces does not until
		// adjustAndValidateData clears it.
		if (customName == null || customName.isEmpty()) {
			return getMetricName();
		}
		return customName;
	}

	/** @see #thresholdYellow */
	public Double getThresholdYellow() {
		return thresholdYellow;
	}

	/** @see #thresholdRed */
	public Double getThresholdRed() {
		return thresholdRed;
	}

	/** Returns whether the yellow or the red threshold is set. */
	public boolean isAnyThresholdSet() {
		// True if only one of them is set; thresholds created by the built-in configuration have
		// neither.
		return thresholdYellow != null || thresholdRed != null;
	}

	/** @see #subPath */
	public String getSubPath() {
		return subPath;
	}

	/** @see #assessmentSpecification */
	public EAssessmentSpecification getAssessmentSpecification() {
		return assessmentSpecification;
	}

	/** @see #metricSchemaSource */
	public EMetricSchemaSource getMetricSchemaSource() {
		return metricSchemaSource;
	}

	/** @see #evaluationOptions */
	public Set<EThresholdEvaluationOption> getEvaluationOptions() {
		// A view of the current set; setEvaluationOptions replaces the set, so a view taken
		// earlier keeps showing the old options.
		return Collections.unmodifiableSet(evaluationOptions);
	}
}

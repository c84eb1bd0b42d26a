package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class for finding analysis that finds values whose corresponding metric
 * violates a given threshold.
 */
public abstract class MetricThresholdFindingAnalysisBase extends ThresholdFindingAnalysisBase {

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// The metric value is checked against red first so that a model gets either one red or one
		// yellow finding, never both.
		double count = getMetric().calculateMetricValue(model);
		if (count > getThresholds().getRedThreshold()) {
			// The count is truncated in the message, so 7.9 shows as 7 while the stored value
			// stays 7.9.
			createFindingForBlock(model, "Violation of " + getMetricIdentifier() + " threshold : " + (int) count,
					ETrafficLightColor.RED, count);
		} else if (count > getThresholds().getYellowThreshold()) {
			createFindingForBlock(model, "Violation of " + getMetricIdentifier() + " threshold : " + (int) count,
					ETrafficLightColor.YELLOW, count);
		}
	}

	/**
	 * Returns the identifier of the metric for which this analysis produces
	 * findings, e.g. "loop count".
	 */
	protected abstract String getMetricIdentifier();

	/** Returns an instance of the metric for which this analysis creates findings. */
	protected abstract SimulinkMetricAnalysisBase getMetric();
}

package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for threshold based finding analysis classes
 */
public abstract class ThresholdFindingAnalysisBase extends SimulinkFindingAnalysisBase {

	/**
	 * This must be set before analysis, because both getThresholds and setFindingProperties read
	 * it.
	 */
	private NumericThresholds thresholds;

	/** Sets the thresholds used for this finding (including yellow/red). */
	public void setThresholds(NumericThresholds newThresholds) {
		thresholds = newThresholds;
	}

	/** Returns the thresholds configured for this finding. */
	protected NumericThresholds getThresholds() {
		// This fails fast with an assertion when no thresholds were configured, rather than
		// failing later during comparison.
		CCSMAssert.isNotNull(thresholds, "No thresholds given in threshold-based SimulinkAnalysis.");
		return thresholds;
	}

	@Override
	protected void setFindingProperties(IndexFinding finding, Double value) {
		super.setFindingProperties(finding, value);
		// Reading the field directly relies on getThresholds having already passed, which holds
		// because findings are only created after a threshold comparison.
		finding.setProperty("Yellow Threshold", thresholds.getYellowThreshold());
		finding.setProperty("Red Threshold", thresholds.getRedThreshold());
	}

}

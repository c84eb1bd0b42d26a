package com.melnevo.index.simulink.analysis;

import org.solmerio.lib.simulink.model.SimulinkModel;

/** Base class for Simulink metric analyses. */
public abstract class SimulinkMetricAnalysisBase {

	/**
	 * Calculate the metric for the given model and return its value.
	 */
	public abstract Double calculateMetricValue(SimulinkModel model);

}

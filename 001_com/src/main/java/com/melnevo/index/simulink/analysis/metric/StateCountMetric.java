/*
 * Reports the number of Stateflow states in a model by handing its Stateflow machine to
 * SimulinkUtils.countStates and widening the result to a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of Stateflow states in a model. */
@SimulinkMetricAnalysis(name = "State Count", description = "Counts the number of Stateflow states in a model.", internalName = "#states", metricProperties = {
		EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL }, qualityIndicator = "Structure")
public class StateCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		// A model without a Stateflow machine has no states, so 0 is returned rather than passing
		// null to the counting utility.
		if (machine == null) {
			return 0D;
		}
		return (double) SimulinkUtils.countStates(machine);
	}
}

/*
 * Reports how many charts the model's Stateflow machine holds. The count is read from the
 * machine's chart collection and returned as a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/**
 * A metric which counts the number of stateflow charts in a model.
 */
@SimulinkMetricAnalysis(name = "Stateflow Charts", description = "Counts the number of stateflow charts in a model.", internalName = "#stateflow-charts", metricProperties = {}, qualityIndicator = "Structure")
public class StateflowChartCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		// Models without Stateflow have a null machine and yield 0, which keeps the chart lookup
		// from dereferencing null.
		if (machine == null) {
			return 0D;
		}
		return (double) machine.getCharts().size();
	}
}

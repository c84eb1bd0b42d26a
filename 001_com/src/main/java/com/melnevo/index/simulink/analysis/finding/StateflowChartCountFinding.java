/*
 * Counts the charts of a model's Stateflow machine and reports one model-level finding when that
 * count passes the configured yellow or red threshold.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/**
 * Marks models with a high number of Stateflow charts.
 */
@SimulinkFindingAnalysis(name = "Too many Stateflow charts", description = "Marks blocks with many Stateflow charts.", group = "Stateflow Charts", qualityIndicator = "Structure", enablement = EFindingEnablement.AUTO)
public class StateflowChartCountFinding extends ThresholdFindingAnalysisBase {

	private static final String MESSAGE = "Violation of Stateflow chart threshold ";

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// A model without a Stateflow machine keeps the count at 0, so it is flagged only if a
		// threshold is below zero.
		double stateflowChartCount = 0;
		StateflowMachine machine = model.getStateflowMachine();
		if (machine != null) {
			stateflowChartCount = machine.getCharts().size();
		}

		NumericThresholds thresholds = getThresholds();
		// The comparison is strict, with red checked before yellow. With yellow 5 and red 10, six
		// charts give yellow and eleven give red.
		if (stateflowChartCount > thresholds.getRedThreshold()) {
			// The message shows the count cast to an int, while the finding value keeps the
			// double.
			createFindingForBlock(model, MESSAGE + ": " + (int) stateflowChartCount, ETrafficLightColor.RED,
					stateflowChartCount);
		} else if (stateflowChartCount > thresholds.getYellowThreshold()) {
			createFindingForBlock(model, MESSAGE + ": " + (int) stateflowChartCount, ETrafficLightColor.YELLOW,
					stateflowChartCount);
		}
	}

}

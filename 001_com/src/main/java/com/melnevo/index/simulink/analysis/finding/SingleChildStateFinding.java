/*
 * Reports each Stateflow state that holds exactly one child node and suggests merging it with that
 * child. No threshold is involved.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/**
 * Marks states with a single sub-state.
 */
@SimulinkFindingAnalysis(name = "State with one sub-state", description = "Marks states with a single sub-state. These states should be considered to be merged.", group = "Stateflow Checks", qualityIndicator = "Code Anomalies")
public class SingleChildStateFinding extends SimulinkFindingAnalysisBase {

	@Override
	protected void analyzeModel(SimulinkModel model) {
		// analyzeState is passed as a callback to the inherited analyzeStates, which supplies the
		// states of this model.
		analyzeStates(model, this::analyzeState);
	}

	private void analyzeState(StateflowState state) {
		// States with zero nodes or with two or more nodes produce no finding.
		if (state.getNodes().size() == 1) {
			// Only the first line of a multi-line label is used, so a label "On" followed by
			// "entry: x=1" shows up as "On" in the message.
			String label = StringUtils.splitLinesAsList(state.getLabel()).get(0);
			createFindingForNode(state, "State " + label + " contains only one substate. Consider merging states.");
		}
	}

}

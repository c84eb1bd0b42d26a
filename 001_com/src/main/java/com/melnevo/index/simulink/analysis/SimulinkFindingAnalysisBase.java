package com.melnevo.index.simulink.analysis;

import java.util.function.Consumer;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.ui.SimulinkLineUIData;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;

/** Base class for Simulink-specific findings analysis. */
public abstract class SimulinkFindingAnalysisBase {

	/**
	 * The group in which the findings created in this analysis will appear within Melnevo.<br />
	 * <br />
	 * The group name is taken from the {@link SimulinkFindingAnalysis} name annotation.
	 */
	private final String groupName = SimulinkAnalysisConfigurationBase.getFindingAnalysisAnnotation(getClass()).name();

	/** The uniform path of the model the analysis currently processes. */
	protected String uniformPath;

	/** Consumer functional interface for created findings. */
	private Consumer<IndexFinding> consumer;

	/** Run the analysis, calling consumer for each created finding. */
	public void runAnalysis(String uniformPath, SimulinkModel model, Consumer<IndexFinding> consumer)
			throws SolmeRioException {
		// State is kept in fields for the create helpers, so one instance must not run on two
		// models concurrently.
		this.uniformPath = uniformPath;
		this.consumer = consumer;
		analyzeModel(model);
	}

	/** Run the analysis for the given Simulink model and report the created findings. */
	protected abstract void analyzeModel(SimulinkModel model) throws SolmeRioException;

	/** Creates a finding for the current model, without any additional location. */
	protected void createFindingForModel(String message) {
		// With no sub-element, the model's own path serves as both the location and the uniform
		// path.
		createAndReportFinding(message, new ElementLocation(uniformPath, uniformPath), null, null);
	}

	/** Creates a finding for the given model block, located by the block's SID. */
	protected void createFindingForBlock(SimulinkBlock block, String message) {
		// The block id is the qualified name, so the finding points to the block inside the model
		// file.
		createAndReportFinding(message, new QualifiedNameLocation(block.getId(), uniformPath, uniformPath), null, null);
	}

	/** Creates a finding for the given model block, located by the block's SID and with the given assessment. Adds the given value as a property. */
	public void createFindingForBlock(SimulinkBlock block, String message, ETrafficLightColor assessment, Double value) {
		createAndReportFinding(message, new QualifiedNameLocation(block.getId(), uniformPath, uniformPath), assessment, value);
	}

	/**
	 * Creates a finding for the given Simulink Line, located by the lines
	 * {@link SimulinkLineUIData#obtainArtificialId(SimulinkLine)}.
	 */
	protected void createFindingForLine(SimulinkLine line, String message) {
		// Lines lack a stored id, so a synthetic one is derived from the line for the location.
		createAndReportFinding(message,
				new QualifiedNameLocation(SimulinkLineUIData.obtainArtificialId(line),
						uniformPath, uniformPath),
				null, null);
	}

	/**
	 * Creates a finding for the given stateflow node, located by the node's parent chart and SID.
	 */
	protected void createFindingForNode(StateflowNodeBase node, String message) {
		// Node ids are only unique within a chart, so the chart's resolved id is prefixed,
		// separated by a slash.
		String id = node.getParentChart().getResolvedId() + "/"
				+ StateflowNodeUiData.extractId(node.getId());
		createAndReportFinding(message, new QualifiedNameLocation(id, uniformPath, uniformPath), null, null);
	}

	/** Helper for creating and reporting findings. */
	protected void createAndReportFinding(String message, ElementLocation location, ETrafficLightColor assessment, Double value) {
		// Every finding of one analysis shares the group from its annotation name and the
		// partition returned below; subclasses may override the partition.
		IndexFinding finding = new IndexFinding(groupName, getFindingIndexPartition(), message,
				location);
		// Without an explicit assessment the finding keeps the default set by IndexFinding.
		if (assessment != null) {
			finding.setAssessment(assessment);
		}
		setFindingProperties(finding, value);
		// Requires runAnalysis to have set the consumer; calling a helper before that throws
		// NullPointerException.
		consumer.accept(finding);
	}

	/**
	 * Sets Properties of a finding. Does nothing for null values.
	 */
	protected void setFindingProperties(IndexFinding finding, Double value) {
		if (value != null) {
			finding.setProperty("Value", value);
		}
	}

	/**
	 * The partition is used for findings to distinguish different sources of analysis. For Simulink models, we
	 * use "Simulink Internal Checks".
	 */
	protected String getFindingIndexPartition() {
		return "Simulink Internal Checks";
	}

	/** Analyze the states of a Simulink model. */
	protected void analyzeStates(SimulinkModel model, Consumer<StateflowState> analyzer) {
		StateflowMachine machine = model.getStateflowMachine();
		if (machine == null) {
			// In contrast to blocks and lines, a model may not contain stateflow.
			// This does not mean, that it is erroneous.
			return;
		}

		for (StateflowChart chart : machine.getCharts()) {
			analyzeStatesInChart(chart, analyzer);
		}
	}

	/** Helper for {@link #analyzeStates(SimulinkModel, Consumer)} */
	private void analyzeStatesInChart(StateflowChart chart, Consumer<StateflowState> analyzer) {
		for (StateflowNodeBase node : chart.getNodes()) {
			// Only states are passed on; other node types are skipped, and only states can lead
			// into sub-charts.
			if (node instanceof StateflowState) {
				StateflowState state = (StateflowState) node;
				analyzer.accept(state);

				// also analyze the states of sub-charts
				if (state.isSubChart()) {
					// Recursion follows each sub-chart so nested states are visited too; depth is
					// bounded only by model nesting.
					analyzeStatesInChart(state.getSubViewer(), analyzer);
				}
			}
		}
	}
}

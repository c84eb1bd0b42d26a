/*
 * Processes each added or changed element of the content index. Control flow graphs are built once
 * for all of them and then fed to one analysis run per enabled kind, dead store and null pointer.
 * The findings of both runs are merged and synchronized under a single findings group. Both
 * analyses are on by default and can be switched off through optional processor parameters.
 */
package com.melnevo.index.dataflow;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Processor to find dead-store and null-pointer dereferences.
 */
@ASolmeRioProcessor
public class DataFlowFindingsSynchronizer extends FindingsSynchronizerBase {

	/**
	 * The same parameter object goes to the CFG constructor and to every analysis runner, so token
	 * transformations and analysis settings match.
	 */
	@ASolmeRioParameterObject
	public DataflowConfigurationParameters configuration = new DataflowConfigurationParameters();

	@ASolmeRioFieldParameter(parameter = "enable-null-pointer", attribute = "processor", optional = true)
	public boolean enableNullPointerAnalysis = true;

	@ASolmeRioFieldParameter(parameter = "enable-dead-store", attribute = "processor", optional = true)
	public boolean enableDeadStoreAnalysis = true;

	@Override
	public Void process() throws SolmeRioException {
		List<TokenElementInfo> scope = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		CFGConstructor cfgConstructor = new CFGConstructor(configuration);
		// Graphs are built once and shared by both analyses; elements in an unsupported language
		// map to null.
		Map<String, CfgConstructorResult> cfgConstructorResults = cfgConstructor.compute(scope);

		ListMap<String, IndexFinding> findings = new ListMap<>();

		if (enableDeadStoreAnalysis) {
			findings.addAll(runDataflowAnalysis(scope, cfgConstructorResults, EDataflowAnalysis.DEAD_STORE));
		}
		if (enableNullPointerAnalysis) {
			findings.addAll(runDataflowAnalysis(scope, cfgConstructorResults, EDataflowAnalysis.NULL_POINTER));
		}

		// This runs even when both analyses are disabled, in which case the empty map is passed.
		synchronizeFindings(findings, "dataflow-findings");

		return null;

	}

	private ListMap<String, IndexFinding> runDataflowAnalysis(Collection<TokenElementInfo> scope,
			Map<String, CfgConstructorResult> cfgConstructorResults, EDataflowAnalysis analysisType) {
		// A new runner is made for each analysis type; config and type are set as fields before
		// process is called.
		DataflowAnalysisRunner runner = new DataflowAnalysisRunner(cfgConstructorResults, getLogger());
		runner.config = configuration;
		runner.analysisType = analysisType;
		return runner.process(scope);

	}
}

/*
 * Runs the Simulink finding analyses for the naming convention partition and hands the naming
 * convention analysis its settings. The configuration's parameter map arrives as one Base64 string
 * in serializedParameterMap. configureSimulinkFindingAnalysis decodes and deserializes it and
 * passes the map to initialize, while any other analysis type goes to the base runner.
 */
package com.melnevo.index.simulink.analysis.naming_convention;

import com.melnevo.index.simulink.analysis.SimulinkAnalysisRunner;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import java.util.Base64;
import java.util.HashMap;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

@ASolmeRioProcessor(description = "Calculates Simulink metrics and findings.")
public class SimulinkNamingConventionAnalysisRunner extends SimulinkAnalysisRunner {

	/**
	 * Filled from the trigger block parameter that the configuration writes, so these names must
	 * match those in configureProject.
	 */
	@ASolmeRioFieldParameter(parameter = "SerializedParameterMap", attribute = "value",
			description = "Base64-encoded, byte-array that is a serialized HashMap holding all parameters.")
	public String serializedParameterMap;

	private static final String FINDINGS_PARTITION = "simulink-naming-convention-checks";

	/**
	 * Partition name of the findings
	 */
	@Override
	protected String getFindingsPartition() {
		return FINDINGS_PARTITION;
	}

	/** {@inheritDoc} */
	@Override
	protected SimulinkFindingAnalysisBase configureSimulinkFindingAnalysis(SimulinkFindingAnalysisBase analysisInstance)
			throws SolmeRioException {
		if (analysisInstance instanceof SimulinkNamingConventionAnalysis) {
			SimulinkNamingConventionAnalysis namingConventionsAnalysis = (SimulinkNamingConventionAnalysis) analysisInstance;
			try {
				// If decoding or initialize throws, the error is only logged and the analysis is
				// still returned and used.
				HashMap<String, String> parameterMap = unwrapParameters();
				namingConventionsAnalysis.initialize(parameterMap);
			} catch (SolmeRioException e) {
				getLogger().error("Failure while initializing Simulink naming patterns", e);
			}
			return namingConventionsAnalysis;
		}
		return super.configureSimulinkFindingAnalysis(analysisInstance);
	}

	private HashMap<String, String> unwrapParameters() throws SolmeRioException {
		try {
			// Reverses the configuration's steps: Base64 decoding first, then StorageUtils
			// deserialization. The cast is unchecked and takes the result to be a map of strings.
			return (HashMap<String, String>) StorageUtils.deserialize(Base64.getDecoder().decode(serializedParameterMap));
		} catch (StorageException e) {
			throw new SolmeRioException("Exception while decoding and deserializing parameter.", e);
		}
	}

}

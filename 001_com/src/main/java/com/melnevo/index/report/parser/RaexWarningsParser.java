/*
 * Configures the compiler-warnings-style base parser for RAËX reports: findings go under the RAËX
 * group, SCS is the only supported warning type prefix, and an empty report is treated as expected
 * rather than as an error.
 */
package com.melnevo.index.report.parser;

import java.util.Arrays;
import java.util.Collection;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.error.PreconditionFailedException;

/**
 * Parser for RAËX findings.
 */
public class RaexWarningsParser extends CSCompilerWarningsLikeParserBase {

	@Override
	protected String getFindingsGroupName() {
		return "RAËX";
	}

	@Override
	protected Collection<String> getSupportedWarningsTypePrefixes() {
		return Arrays.asList("SCS");
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		// Throws PreconditionFailedException naming the project when the profile's tool set lacks
		// EAnalysisTool.RAEX, so the upload is refused.
		checkEnabledAnalysisTool(EAnalysisTool.RAEX, analysisProfile, projectName);
	}

	@Override
	protected boolean expectEmptyFindings() {
		// No error is output in case there are no findings created.
		return true;
	}
}

/*
 * Adapts the shared compiler-warning text parser to C# compiler output. It supplies the group
 * name, supplies the rule prefix that the base warning regex is built from, and requires the C#
 * compiler tool to be enabled.
 */
package com.melnevo.index.report.parser;

import java.util.Arrays;
import java.util.Collection;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.error.PreconditionFailedException;

/**
 * Parser for C# compiler warnings reports (single text file).
 *
 */
public class CSCompilerWarningsParser extends CSCompilerWarningsLikeParserBase {

	@Override
	protected String getFindingsGroupName() {
		return "CSCompiler";
	}

	@Override
	protected Collection<String> getSupportedWarningsTypePrefixes() {
		// The base class joins these prefixes into "(?:CS)", so only rule ids such as CS0168
		// match.
		return Arrays.asList("CS");
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.CS_COMPILER, analysisProfile, projectName);
	}

}

package org.solmerio.engine.index.analysis.naming;

import eu.cqse.check.framework.scanner.ELanguage;

/** Checks the naming conventions of Matlab code. */
public class MatlabNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public MatlabNamingConventionAnalyzer() {
		// Elements of other languages are skipped, so only Matlab files produce findings here.
		super(ELanguage.MATLAB);
	}
}

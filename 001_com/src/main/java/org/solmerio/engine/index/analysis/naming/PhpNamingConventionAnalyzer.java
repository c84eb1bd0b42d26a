package org.solmerio.engine.index.analysis.naming;

import eu.cqse.check.framework.scanner.ELanguage;

/** Checks the naming conventions of PHP code; the "$" of variable names is part of the checked name. */
public class PhpNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public PhpNamingConventionAnalyzer() {
		// normalizeName is not overridden, so names are checked exactly as their token text reads.
		super(ELanguage.PHP);
	}
}

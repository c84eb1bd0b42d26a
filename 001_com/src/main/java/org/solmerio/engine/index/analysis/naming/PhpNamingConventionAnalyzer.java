package org.solmerio.engine.index.analysis.naming;

import eu.cqse.check.framework.scanner.ELanguage;

/** Checks the naming conventions of PHP code; the "$" of variable names is not part of the checked name. */
public class PhpNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public PhpNamingConventionAnalyzer() {
		super(ELanguage.PHP);
	}

	@Override
	protected String normalizeName(String name) {
		if (name.startsWith("$")) {
			return name.substring(1);
		}
		return name;
	}
}

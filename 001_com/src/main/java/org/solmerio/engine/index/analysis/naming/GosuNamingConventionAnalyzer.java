package org.solmerio.engine.index.analysis.naming;

import eu.cqse.check.framework.scanner.ELanguage;

/** Checks the naming conventions of Gosu code, where parameters are declared as "name : Type". */
public class GosuNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public GosuNamingConventionAnalyzer() {
		super(ELanguage.GOSU);
	}

	/**
	 * Gosu parameters read "name : Type", so the first identifier of each parameter is taken as
	 * its name.
	 */
	@Override
	protected boolean isParameterNameFirst() {
		return true;
	}
}

package org.solmerio.engine.index.analysis.naming;

import eu.cqse.check.framework.scanner.ELanguage;

/** Checks the naming conventions of Java code (constants are static final attributes). */
public class JavaNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public JavaNamingConventionAnalyzer() {
		// Elements of other languages are skipped, so only Java files produce findings here.
		super(ELanguage.JAVA);
	}
}

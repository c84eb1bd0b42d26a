package org.solmerio.engine.dotnet.stylecop;

/** Elements of the StyleCop XML report. */
public enum EStyleCopElement {

	/** The root element. */
	StyleCopViolations,

	/** A single violation. */
	Violation
}

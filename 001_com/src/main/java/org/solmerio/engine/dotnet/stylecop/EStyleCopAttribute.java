package org.solmerio.engine.dotnet.stylecop;

/** Attributes of the elements of the StyleCop XML report. */
public enum EStyleCopAttribute {

	/** The file the violation is in. */
	Source,

	/** The line of the violation. */
	LineNumber,

	/** The name of the violated rule. */
	Rule,

	/** The id of the violated rule. */
	RuleId
}

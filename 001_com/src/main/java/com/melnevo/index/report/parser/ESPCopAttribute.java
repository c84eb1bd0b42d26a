package com.melnevo.index.report.parser;

/** Attributes in SP cop report file. */
enum ESPCopAttribute {
	/** CheckID attribute. */
	CheckID,

	/** Name attribute. */
	Name,

	/** Severity attribute. */
	Severity;
}

package com.melnevo.index.report.parser;

/** Elements in SP cop report file. */
enum ESPCopElement {
	/** Line Number element. */
	LineNumber,

	/** Message element. */
	Message,

	/** Notification element. */
	Notification,

	/** Visitor group element. */
	VisitorGroup,

	/** Hive location element. */
	HiveLocation,

	/** WSP relative location element. */
	WSPRelativeLocation;
}

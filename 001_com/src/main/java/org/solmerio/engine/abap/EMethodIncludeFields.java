package org.solmerio.engine.abap;

/** Fields of the records of the method includes table of ABAP exports. */
public enum EMethodIncludeFields {

	/** A record. */
	item,

	/** The name of the include. */
	INCNAME,

	/** The line offset of the method in the include. */
	OFFSET,

	/** The start line of the method. */
	START_LINE
}

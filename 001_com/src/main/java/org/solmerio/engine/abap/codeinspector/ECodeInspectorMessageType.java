package org.solmerio.engine.abap.codeinspector;

/** Kinds of Code Inspector messages (the KIND field of results). */
public enum ECodeInspectorMessageType {

	/** Error. */
	E,

	/** Warning. */
	W,

	/** Information. */
	N
}

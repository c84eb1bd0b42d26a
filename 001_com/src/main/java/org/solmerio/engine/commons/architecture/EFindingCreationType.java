package org.solmerio.engine.commons.architecture;

/** Which findings an architecture assessment creates. */
public enum EFindingCreationType {

	/** No findings. */
	NONE,

	/** Findings for violations of the architecture. */
	VIOLATIONS,

	/** Findings for violations and for types that no component matches (orphans). */
	VIOLATIONS_ORPHANS
}

package org.solmerio.engine.index.core.annotations;

/** How a trigger accesses an index given to it by {@link IndexAccess}. */
public enum EIndexAccessMode {

	/** Reads the index at the analysed commit. */
	READ_ONLY,

	/** Reads the index as it was before the analysed commit. */
	PREVIOUS_REVISION_READ_ONLY,

	/** Reads and writes the index at the analysed commit. */
	READ_WRITE;
}

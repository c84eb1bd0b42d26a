package org.solmerio.engine.persistence.index;

/**
 * Marks indexes that are kept once for the whole instance (not per project).
 */
public interface IGlobalIndex {
	// marker interface
}

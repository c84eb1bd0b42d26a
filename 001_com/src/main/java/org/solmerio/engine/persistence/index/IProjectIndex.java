package org.solmerio.engine.persistence.index;

/**
 * Marks indexes that are kept once per project.
 */
public interface IProjectIndex {
	// marker interface
}

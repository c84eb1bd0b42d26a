package org.solmerio.engine.index.code_clones.report;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.CloneClass;

/** Receives the clone classes found by the clone detection. */
public interface ICloneClassReporter {

	/** Returns whether a clone class of the given length and size is of interest (before it is built). */
	boolean shouldReport(int normalizedLength, int numberOfClones);

	/** Handles a found clone class. */
	void report(CloneClass cloneClass) throws SolmeRioException;
}

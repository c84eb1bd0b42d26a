package org.solmerio.engine.index.core.block;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class of analysis steps run for each analysed commit. The engine fills the fields annotated
 * with {@link org.solmerio.engine.index.core.annotations.IndexAccess} and
 * {@link org.solmerio.engine.index.core.annotations.DeltaSource} before calling {@link #execute()}.
 */
public abstract class AnalysisStepBase {

	/** Runs the step. */
	public abstract void execute() throws SolmeRioException;
}

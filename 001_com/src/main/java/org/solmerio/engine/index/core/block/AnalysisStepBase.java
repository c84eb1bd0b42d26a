package org.solmerio.engine.index.core.block;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Base class of analysis steps run for each analysed commit. The engine sets the analysed commit
 * and fills the fields annotated with {@link org.solmerio.engine.index.core.annotations.IndexAccess}
 * and {@link org.solmerio.engine.index.core.annotations.DeltaSource} before calling
 * {@link #execute()}.
 */
public abstract class AnalysisStepBase {

	/** The commit the step runs for. */
	private CommitDescriptor schedulingCommit;

	/** Sets the commit the step runs for. */
	public void setSchedulingCommit(CommitDescriptor schedulingCommit) {
		// Set by the engine before execute(); until then getSchedulingCommit returns null.
		this.schedulingCommit = schedulingCommit;
	}

	/** Returns the commit the step runs for. */
	protected CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Runs the step. */
	public abstract void execute() throws SolmeRioException;
}

package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/** Base class of processors that only do work for merge commits. */
public abstract class MergeCommitProcessorBase extends SolmeRioProcessorBase {

	/** The analysed commit. */
	protected ParentedCommitDescriptor commit;

	/** Sets the analysed commit. */
	@ASolmeRioParameter(name = "commit", minOccurrences = 1, maxOccurrences = 1)
	public void setCommit(@ASolmeRioAttribute(name = "value") ParentedCommitDescriptor commit) {
		// Required exactly once through the "commit" parameter, so process() expects it to be set.
		this.commit = commit;
	}

	/** Calls {@link #processMergeCommit()} if the analysed commit is a merge commit. */
	@Override
	public Object process() throws SolmeRioException {
		// Non-merge commits are skipped without any work.
		if (commit.isMergeCommit()) {
			processMergeCommit();
		}
		// Returns null in both cases; this processor yields no result value.
		return null;
	}

	/** Processes the merge commit. */
	protected abstract void processMergeCommit() throws SolmeRioException;
}

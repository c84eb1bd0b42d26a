package org.solmerio.engine.index.run.progress;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The analysis state of each branch of a project, by branch name. */
@Index(name = BranchAnalysisStateIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class BranchAnalysisStateIndex extends SerializationBasedValueIndexBase<BranchAnalysisStateIndex.BranchAnalysisState>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "branch-analysis-state";

	/** Constructor. */
	public BranchAnalysisStateIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the analysis state of the branch. A branch without stored state is in
	 * {@link EAnalysisState#HISTORY_ANALYSIS} since its analysis has not caught up yet.
	 */
	public BranchAnalysisState getAnalysisState(String branchName) throws StorageException {
		// States are keyed by branch name, so each branch has at most one entry here.
		BranchAnalysisState state = getValue(branchName);
		if (state == null) {
			// Time 0 marks that no entry time is known, so this default compares as older than any
			// state stored with a real time.
			return new BranchAnalysisState(EAnalysisState.HISTORY_ANALYSIS, 0);
		}
		return state;
	}

	/** Stores the analysis state of the branch. */
	public void setAnalysisState(String branchName, BranchAnalysisState state) throws StorageException {
		setValue(branchName, state);
	}

	/** The analysis state of a branch with the time it was entered. */
	public static class BranchAnalysisState implements Serializable {

		/**
		 * Part of the serialized form of stored states; changing it makes states stored before
		 * unreadable under Java serialization.
		 */
		private static final long serialVersionUID = 1L;

		/** The state. */
		private final EAnalysisState state;

		/** When the state was entered (milliseconds since the epoch). */
		private final long since;

		/** Constructor. */
		public BranchAnalysisState(EAnalysisState state, long since) {
			this.state = state;
			this.since = since;
		}

		/** @see #state */
		public EAnalysisState getState() {
			return state;
		}

		/** @see #since */
		public long getSince() {
			return since;
		}
	}
}

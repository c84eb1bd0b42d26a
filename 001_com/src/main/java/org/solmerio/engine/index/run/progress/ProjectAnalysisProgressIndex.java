package org.solmerio.engine.index.run.progress;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The progress of the analysis of a project as a whole: the state of its analysis. */
@Index(name = ProjectAnalysisProgressIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class ProjectAnalysisProgressIndex extends SerializationBasedValueIndexBase<EAnalysisState>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "analysis-progress";

	/** Key of the analysis state. */
	private static final String STATE_KEY = "state";

	/** Constructor. */
	public ProjectAnalysisProgressIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the analysis state of the project; a project without stored state is in
	 * {@link EAnalysisState#HISTORY_ANALYSIS}.
	 */
	public EAnalysisState getAnalysisState() throws StorageException {
		// The whole project state lives under the single key STATE_KEY; with another key, stored
		// states are no longer found and projects read as HISTORY_ANALYSIS.
		EAnalysisState state = getValue(STATE_KEY);
		if (state == null) {
			return EAnalysisState.HISTORY_ANALYSIS;
		}
		return state;
	}

	/** Stores the analysis state of the project. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		// The enum is stored serialized, so renaming or removing EAnalysisState constants makes
		// stored states unreadable.
		setValue(STATE_KEY, state);
	}
}

package org.solmerio.engine.index.run.progress;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The progress of the analysis of a project per branch: the timestamp up to which commits were analysed. */
@Index(name = ProjectAnalysisProgressIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectAnalysisProgressIndex extends SerializationBasedValueIndexBase<Long> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "analysis-progress";

	/** Constructor. */
	public ProjectAnalysisProgressIndex(IStore store) {
		super(store);
	}
}

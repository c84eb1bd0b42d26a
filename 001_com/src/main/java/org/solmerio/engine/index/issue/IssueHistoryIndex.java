package org.solmerio.engine.index.issue;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectHistoryIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** The history of the issues of a project: every version of each issue with the time of its update. */
@Index(name = IssueHistoryIndex.INDEX_NAME)
public class IssueHistoryIndex extends KeyedObjectHistoryIndexBase<MelnevoIssue> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-history";

	/** Constructor. */
	public IssueHistoryIndex(IStore store) {
		// Only passes the store on. Keeping the versions of each issue is left to the base class.
		super(store);
	}
}

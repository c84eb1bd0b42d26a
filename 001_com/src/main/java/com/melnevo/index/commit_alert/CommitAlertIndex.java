package com.melnevo.index.commit_alert;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index to show alerts of potential problems in commits. The UI will indicate problematic commits in the commit
 * selection. It can then show suggested solutions (via the alert context) or just the problem description for the user.
 */
@Index(name = CommitAlertIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class CommitAlertIndex extends CommitAssociationIndexBase<CommitAlerts> implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "commit-alerts";

	/** Constructor. */
	public CommitAlertIndex(IStore store) {
		// Storage and compression come from the base class and the Index annotation; this class
		// only fixes the entry type to CommitAlerts.
		super(store);
	}
}

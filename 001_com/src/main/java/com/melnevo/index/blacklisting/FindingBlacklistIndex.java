package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Holds finding blacklist info for findings. This index is branched to allow
 * the separate handling of branches, so blacklist information can be added and
 * removed on branches.
 */
@org.solmerio.engine.persistence.index.Index(name = FindingBlacklistIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class FindingBlacklistIndex extends LastChangeTrackingValueIndexBase<FindingBlacklistInfo> implements
		IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "finding-blacklist";

	/** Constructor. */
	public FindingBlacklistIndex(IStore store) {
		// Being branched, each branch sees its own blacklist state; cross-branch state is kept in
		// the separate branch-agnostic index.
		super(store);
	}

}

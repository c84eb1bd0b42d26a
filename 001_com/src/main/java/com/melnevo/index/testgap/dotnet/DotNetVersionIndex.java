package com.melnevo.index.testgap.dotnet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

@SuppressWarnings("deprecation")
@Index(
		name = DotNetVersionIndex.INDEX_NAME,
		options = {EStorageOption.BACKUP, EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class DotNetVersionIndex extends SerializationBasedValueIndexBase<CommitDescriptor>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "dot-net-program-versions";
	private static final Logger LOGGER = LogManager.getLogger();


	public DotNetVersionIndex(IStore store) {
		super(store);
	}

	/**
	 * Checks whether a commit for the given version is already in the index.
	 * If there is one, it checks the commit (and the corresponding timestamp) of it - if this is different,
	 * another {@link CommitDescriptor} was already in the index, which means that a new upload under the same version (but with a different timestamp)
	 * took place. The old one is not removed, but the newer one will not be saved. This means that the First upload of a given version has higher priority than
	 * later uploads. Still, key-value pair from the later upload will be added, so the index is extended (but old entries cant be modified / removed),
	 * the timestamp of earlier uploads will have priority.
	 * <p>
	 * Otherwise the given {@link CommitDescriptor} is stored and returned.
	 */
	public CommitDescriptor setCommitForVersionUnlessItExists(String version, CommitDescriptor newCommit) throws StorageException {
		// A null value means no commit is stored for this version yet.
		CommitDescriptor oldCommit = getValue(version);
		// An equal commit is written again, which leaves the stored value unchanged. Only a
		// differing commit keeps the first one, so the first upload's timestamp wins.
		if (oldCommit != null && !oldCommit.equals(newCommit)) {
			// The caller goes on to merge the mappings of both uploads, so the returned commit is
			// the one that should be used.
			LOGGER.warn("You uploaded new symbol files for an already existing version, but the timestamps for both uploads are different (was " + oldCommit + ", is now " + newCommit + "). Using the timestamp from the first upload and merging the mappings from both uploads.");
			return oldCommit;
		} else {
			setValue(version, newCommit);
			return newCommit;
		}
	}
}

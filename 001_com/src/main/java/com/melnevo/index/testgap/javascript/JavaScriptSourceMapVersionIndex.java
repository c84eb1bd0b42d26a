package com.melnevo.index.testgap.javascript;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index for storing the commit (timestamp) for each uploaded application
 * version of JavaScript source maps (example version: "2.1.0").
 */
@Index(name = JavaScriptSourceMapVersionIndex.INDEX_NAME, options = { EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class JavaScriptSourceMapVersionIndex extends SerializationBasedValueIndexBase<CommitDescriptor>
		implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The instance label of the index in the store. */
	public static final String INDEX_NAME = "javascript-sourcemap-versions";

	/** Creates and registers this index. */
	@SuppressWarnings("unused")
	public JavaScriptSourceMapVersionIndex(IStore store) {
		// Uses no branching storage option, so one timestamp is kept per version string across all
		// branches.
		super(store);
	}

	/**
	 * Stores the timestamp for the given version. An already present, different
	 * timestamp is overwritten and a warning is logged.
	 * 
	 * @throws StorageException
	 *             in case storing the new value failed.
	 */
	public void insertVersionTimestamp(String version, CommitDescriptor newCommitDescriptor)
			throws StorageException {
		// The previous value is read first only to detect a conflicting re-upload; a missing entry
		// (null) is the normal first-upload case and logs nothing.
		CommitDescriptor oldCommitDescriptor = getValue(version);
		if (oldCommitDescriptor != null && !oldCommitDescriptor.equals(newCommitDescriptor)) {
			LOGGER.warn(
					"You uploaded new source maps for an already existing version, but the timestamps for both uploads are different (was "
							+ oldCommitDescriptor.toString() + ", is now " + newCommitDescriptor.toString()
							+ "). Overwriting the version's timestamp with the latest value.");
		}

		// Written unconditionally, so the latest upload wins even when it equals the stored
		// descriptor.
		setValue(version, newCommitDescriptor);
	}
}

package org.solmerio.engine.index.dependencies.abap;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The uniform paths of the ABAP files that hold third-party code (objects outside the customer namespace), each with
 * the name of its ABAP object.
 */
@Index(name = AbapThirdPartyPathsIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class AbapThirdPartyPathsIndex extends SerializationBasedValueIndexBase<String> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "abap-third-party-paths";

	/** Constructor. */
	public AbapThirdPartyPathsIndex(IStore store) {
		super(store);
	}

	/** Returns whether the file holds third-party code. */
	public boolean isThirdPartyPath(String uniformPath) throws StorageException {
		// Only presence as a key counts; the stored object name is not looked at.
		return containsKey(uniformPath);
	}

	/** Returns the paths of all third-party files. */
	public List<String> getThirdPartyPaths() throws StorageException {
		// Returns the keys only; the object names remain in the values.
		return getAllKeys();
	}
}

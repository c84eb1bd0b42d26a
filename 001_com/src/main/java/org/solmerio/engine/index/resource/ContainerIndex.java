package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The containers (directories) of the resource tree by uniform path; the root container has the empty path. A
 * project may have several such indexes under different names (e.g. "dir").
 */
@Index(name = ContainerIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ContainerIndex extends SerializationBasedValueIndexBase<ContainerInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "dir";

	/** Constructor. */
	public ContainerIndex(IStore store) {
		super(store);
	}

	/** Returns whether the uniform path denotes a container or an element. */
	public EResourceType getResourceType(String uniformPath) throws StorageException {
		// Every path without a container entry counts as an element, even one that exists in
		// neither index. The empty path is the root container.
		if (containsKey(uniformPath)) {
			return EResourceType.CONTAINER;
		}
		return EResourceType.ELEMENT;
	}
}

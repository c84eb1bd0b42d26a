package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index holding meta data of a storage system (such as the project configuration), at most one
 * object per class. Objects are stored under the name of their class.
 */
@Index(name = MetaIndex.NAME, options = { EStorageOption.COMPRESSED })
public class MetaIndex extends SerializationBasedValueIndexBase<Serializable> implements IProjectIndex, IGlobalIndex {

	/** The name of the store. */
	public static final String NAME = "_meta";

	/** Constructor. */
	public MetaIndex(IStore store) {
		super(store);
	}

	/** Returns the object stored for the given class or null. */
	public <T extends Serializable> T getValue(Class<T> type) throws StorageException {
		// Throws ClassCastException if the object stored under this name is not an instance of
		// type.
		return type.cast(getValue(type.getName()));
	}

	/** Stores the object for the given class; null removes it. */
	public <T extends Serializable> void setValue(T value, Class<T> type) throws StorageException {
		// The key is the given class's name, which may differ from the runtime class of value.
		setValue(type.getName(), value);
	}

	/** Stores the object for its own class. */
	public void setValue(Serializable value) throws StorageException {
		// Uses the runtime class, so a subclass instance cannot be read back through
		// getValue(superclass). A null value throws NullPointerException.
		setValue(value.getClass().getName(), value);
	}
}

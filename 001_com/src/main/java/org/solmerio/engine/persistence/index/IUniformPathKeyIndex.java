package org.solmerio.engine.persistence.index;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index whose keys are uniform paths of elements, with one value per element.
 */
public interface IUniformPathKeyIndex<T> {

	/** Returns the value for the element with the given uniform path or null. */
	T getValue(String uniformPath) throws StorageException;

	/** Returns the values for the given uniform paths in their order; missing values are null. */
	List<T> getValues(List<String> uniformPaths) throws StorageException;
}

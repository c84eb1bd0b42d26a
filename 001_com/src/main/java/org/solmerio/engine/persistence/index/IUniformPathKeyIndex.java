package org.solmerio.engine.persistence.index;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Index whose keys are uniform paths of elements, with one value per element. Offers access by
 * {@link UniformPath} on top of the string keys.
 */
public interface IUniformPathKeyIndex<T> {

	/** Returns the values for the keys in their order; missing values are null. */
	List<T> getValues(List<String> keys) throws StorageException;

	/** Stores the values for the keys. */
	void setValues(PairList<String, T> keysValues) throws StorageException;

	/** Removes the values for the keys. */
	void removeValues(Collection<String> keys) throws StorageException;

	/** Returns the values for the uniform paths in their order; missing values are null. */
	default List<T> getValuesForUniformPaths(List<UniformPath> uniformPaths) throws StorageException {
		// The uniform paths become string keys, so these methods reach the same entries as the
		// string-keyed ones.
		return getValues(UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
	}

	/** Stores the values for the uniform paths. */
	default void setValuesForUniformPaths(PairList<UniformPath, T> uniformPathsAndValues) throws StorageException {
		// The order of the pairs is kept, so a later pair for the same path is still handled after
		// an earlier one.
		setValues(UniformPathCompatibilityUtil.convertPairList(uniformPathsAndValues));
	}

	/** Removes the values for the uniform paths. */
	default void removeValuesForUniformPaths(Collection<UniformPath> uniformPaths) throws StorageException {
		// The paths are passed on as strings, matching the keys used by getValuesForUniformPaths.
		removeValues(UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths));
	}
}

package org.solmerio.engine.index.core;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

/** Maps paths as reported by external tools to the uniform paths of a project. */
public interface IMatchingPathsLookup {

	/**
	 * Returns the uniform path that matches the given path best: it has the same file name and the
	 * longest common trailing path. Empty if there is none, the best match is ambiguous or the path is
	 * null.
	 */
	Optional<String> lookupBestPath(String path) throws StorageException;
}

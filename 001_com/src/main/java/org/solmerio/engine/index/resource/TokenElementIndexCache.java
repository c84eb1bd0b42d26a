package org.solmerio.engine.index.resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Caches the elements of a {@link TokenElementIndex}: the given paths are loaded at once, others on first access.
 * Missing elements are cached as <code>null</code>.
 */
public class TokenElementIndexCache {

	/** The index. */
	private final TokenElementIndex index;

	/** The cached elements by uniform path. */
	private final Map<String, TokenElementInfo> cache = new HashMap<>();

	/** Constructor. Loads the elements of the given paths. */
	public TokenElementIndexCache(TokenElementIndex index, List<UniformPath> uniformPathsToPreload)
			throws StorageException {
		this.index = index;
		List<String> paths = CollectionUtils.map(uniformPathsToPreload, UniformPath::toString);
		// This is one batch read. getValues must return exactly one value per path, in order,
		// because index i pairs them. A repeated path just sets the same key again.
		List<TokenElementInfo> elements = index.getValues(paths);
		for (int i = 0; i < paths.size(); ++i) {
			cache.put(paths.get(i), elements.get(i));
		}
	}

	/** Returns the element with the given uniform path or <code>null</code> if there is none. */
	public TokenElementInfo getValue(String uniformPath) throws StorageException {
		// The code checks containsKey rather than testing for null, so a path known to be missing
		// is cached as null and not read again. Entries are never evicted or refreshed, and the
		// map is unsynchronized.
		if (!cache.containsKey(uniformPath)) {
			cache.put(uniformPath, index.getValue(uniformPath));
		}
		return cache.get(uniformPath);
	}

	/** Returns the element with the given uniform path or <code>null</code> if there is none. */
	public TokenElementInfo getTokenElementInfo(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}
}
